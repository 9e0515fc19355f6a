#!/usr/bin/env python3
"""Builds pinyin_dict.txt for CrushKeyboard's PinyinEngine from Google Pinyin's system dictionary.

Input: dict_pinyin.dat from Debian's libgooglepinyin0 (Apache-2.0, AOSP PinyinIME data, 65101
lemmas with pinyin and unigram scores). Output: UTF-8 lines `syllables<TAB>text<TAB>freq`, where
syllables are toneless and space-separated ("ni hao") and freq is the lemma's unigram probability
per billion (score s -> exp(-s/800) * 1e9, Google's kLogValueAmplifier being -800).

Usage: gen_dict.py DICT_PINYIN_DAT OUT_TXT [--chars 4000] [--max-bytes 150000]
"""
import argparse, math, os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from parse_gp import parse, lemmas

HEADER = ("# pinyin_dict.txt: syllables<TAB>text<TAB>freq (per billion), most frequent first per syllables\n"
          "# Generated from Google Pinyin dict_pinyin.dat (Debian libgooglepinyin0 0.1.2-8), Apache-2.0,\n"
          "# Copyright (C) 2008-2010 The Android Open Source Project.\n")

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('dat'); ap.add_argument('out')
    ap.add_argument('--chars', type=int, default=4000)
    ap.add_argument('--max-bytes', type=int, default=150000)
    a = ap.parse_args()
    r = parse(a.dat)
    rows = [(t, ' '.join(p), s, lid) for t, p, s, lid in lemmas(r)]
    key = lambda x: (x[2], x[3])          # lower score = more frequent; lemma id breaks ties
    def line(x):
        return '%s\t%s\t%d\n' % (x[1], x[0], max(1, round(math.exp(-x[2] / 800.0) * 1e9)))
    chars = sorted((x for x in rows if len(x[0]) == 1), key=key)
    words = sorted((x for x in rows if 2 <= len(x[0]) <= 4), key=key)
    picked = chars[:a.chars]
    # Every syllable keeps at least its most frequent character, so any valid syllable gives a hit.
    have = {x[1] for x in picked}
    for x in chars:
        if x[1] not in have:
            picked.append(x); have.add(x[1])
    size = len(HEADER.encode()) + sum(len(line(x).encode()) for x in picked)
    for x in words:
        n = len(line(x).encode())
        if size + n > a.max_bytes:
            break
        picked.append(x); size += n
    picked.sort(key=lambda x: (x[1], x[2], x[3]))
    with open(a.out, 'w', encoding='utf-8', newline='\n') as f:
        f.write(HEADER)
        f.writelines(line(x) for x in picked)
    nc = sum(1 for x in picked if len(x[0]) == 1)
    print('%s: %d bytes, %d entries (%d characters, %d words)' % (a.out, size, len(picked), nc, len(picked) - nc))

if __name__ == '__main__':
    main()
