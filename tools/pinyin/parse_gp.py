"""Reads Google Pinyin's dict_pinyin.dat (libgooglepinyin0) into (text, pinyin, score) lemmas."""
import struct, math, sys

def parse(path):
    d = open(path, 'rb').read()
    p = 0
    def q(n=1, fmt='Q'):
        nonlocal p
        sz = struct.calcsize('<' + fmt)
        v = struct.unpack_from('<%d%s' % (n, fmt), d, p); p += sz * n
        return v
    # SpellingTrie
    size, num = q(2)
    amp, = q(1, 'f'); avg, = q(1, 'B')
    spl = []
    for i in range(num):
        e = d[p + i * size:p + (i + 1) * size]
        spl.append(e[:size - 1].rstrip(b'\0').decode().lower())
    p += num * size
    # DictList
    scis_num, = q()
    start_pos = q(9); start_id = q(9)
    scis_hz = q(scis_num, 'H'); scis_splid = q(scis_num, 'H')
    buf = d[p:p + 2 * start_pos[8]]; p += 2 * start_pos[8]
    id2text = {}
    for L in range(1, 9):
        n = (start_pos[L] - start_pos[L - 1]) // L
        for k in range(n):
            s = start_pos[L - 1] + k * L
            id2text[start_id[L - 1] + k] = buf[2 * s:2 * (s + L)].decode('utf-16-le')
    # DictTrie
    le0, ge1, idxlen, top = q(4)
    root = [struct.unpack_from('<QQHHH', d, p + 24 * i) for i in range(le0)]; p += 24 * le0
    nodes = []
    for i in range(ge1):
        sl, hl, sid, ns, nh, sh, hh = struct.unpack_from('<HHHBBBB', d, p + 10 * i)
        nodes.append((sl + (sh << 16), hl + (hh << 16), sid, ns, nh))
    p += 10 * ge1
    idxbuf = d[p:p + idxlen]; p += idxlen
    # NGram
    idx_num, = q()
    codes = q(256, 'H')
    freq_idx = d[p:p + idx_num]; p += idx_num
    return dict(spl=spl, amp=amp, id2text=id2text, root=root, nodes=nodes, idxbuf=idxbuf,
                codes=codes, freq_idx=freq_idx, rest=len(d) - p, start_id=start_id)

if __name__ == '__main__':
    r = parse(sys.argv[1])
    print('rest bytes', r['rest'], 'lemmas', len(r['id2text']), 'codes', r['codes'][:10], r['codes'][-5:])
    print(r['root'][:3], len(r['root']), len(r['nodes']))
    print(r['nodes'][:5])

def lemmas(r):
    """Yields (text, [syllables], score) for every lemma reachable in the trie; lower score = more frequent."""
    spl, root, nodes, ib = r['spl'], r['root'], r['nodes'], r['idxbuf']
    def name(sid):
        return spl[sid - 30] if sid >= 30 else '?%d' % sid
    def homos(off, n):
        for i in range(n):
            b = ib[3 * (off + i):3 * (off + i) + 3]
            yield b[0] | (b[1] << 8) | (b[2] << 16)
    out = []
    stack = []
    rs = root[0]
    for i in range(rs[0], rs[0] + rs[3]):
        son, homo, sid, ns, nh = root[i]
        stack.append(([name(sid)], son, homo, ns, nh))
    while stack:
        path, son, homo, ns, nh = stack.pop()
        for lid in homos(homo, nh):
            out.append((r['id2text'][lid], path, r['codes'][r['freq_idx'][lid]], lid))
        for j in range(son, son + ns):
            s2, h2, sid2, ns2, nh2 = nodes[j]
            stack.append((path + [name(sid2)], s2, h2, ns2, nh2))
    return out
