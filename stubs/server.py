#!/usr/bin/env python3
"""Local stand-in for the Crush Keyboard backend (the real one is an LLM service).

It uses only the Python standard library. Every answer is built by simple rules from the
request (her message, scene, style, persona, history lines and so on). No model is called.
Answers carry "source": "stub", and the app labels anything other than "dify" as the offline
fallback.

Start it by hand:
    python3 stubs/server.py --port 8765            # listens on 127.0.0.1:8765
    python3 stubs/server.py --port 8765 --apk-version 120

Errors use HTTP 4xx/5xx with {"error": msg, "message": msg, "detail": msg}, where msg is in Chinese.
Entitlement is always unpaid (pro=false). The AI calls (reply, polish, analyze, opener, nextmove,
personas/analyze, me/advise, coach/chat, mbti) each use one free use per user per day. Past
free_daily they are refused with HTTP 429. A request without "user" (the app's /v1/mbti sends
none) is not counted and never refused.

Settings for tests: POST /stub/settings with any of
    free_daily        int   daily free uses (default 10)
    features          obj   flag overrides merged into /v1/config "features"
    apk_version_code  int   > 0: /v1/config carries "apk_update" pointing at /stub/app.apk; 0 removes it
    apk_bad_md5       bool  advertise a wrong md5 for the package
    reset             true  clear usage counts and restore the start-up defaults (applied first)
GET /stub/settings shows the current settings. GET /stub/app.apk serves a deterministic
generated package (>= 100,000 bytes). Command-line flags: --port (default 8765), --host
(default 127.0.0.1), --apk-version N.
"""
import argparse
import datetime
import hashlib
import json
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DEFAULTS = {"free_daily": 10, "features": {}, "apk_version_code": 0, "apk_bad_md5": False}
SETTINGS = json.loads(json.dumps(DEFAULTS))
LOCK = threading.Lock()
USAGE = {}       # (user, date) -> count
PROFILES = {}    # user -> last pushed MyProfile json
FEEDBACK = []
SCENES = ["暧昧", "恋爱", "职场", "朋友", "家人", "通用"]
PHRASES = [  # (scene, trigger, text, styles)
    ("暧昧", "她说晚安", "晚安，梦里记得给我留个位置", ["俏皮", "温柔"]),
    ("暧昧", "她说好无聊", "无聊的话，要不要听我讲个只讲给你的故事", ["俏皮"]),
    ("暧昧", "她发了自拍", "这张我要存下来，当今天的好心情", ["直球", "温柔"]),
    ("暧昧", "她说在忙", "你先忙，忙完记得回来找我", ["温柔"]),
    ("恋爱", "她说想你", "我也想你，比你想我多一点", ["温柔", "直球"]),
    ("恋爱", "她生气了", "是我没顾到你的感受，你愿意说说吗", ["温柔"]),
    ("恋爱", "纪念日", "跟你在一起的每一天，我都想记住", ["温柔"]),
    ("恋爱", "她说胖了", "抱起来刚刚好，别减", ["俏皮"]),
    ("职场", "同事帮忙", "谢谢你搭把手，改天请你喝咖啡", ["温柔", "直球"]),
    ("职场", "被催进度", "收到，今天下班前给你一个版本", ["直球"]),
    ("职场", "开会迟到", "抱歉久等了，我们直接从结论开始", ["直球"]),
    ("朋友", "朋友失恋", "出来吃顿好的，今晚我请", ["温柔", "直球"]),
    ("朋友", "很久没联系", "突然想起你，最近过得怎么样", ["温柔"]),
    ("朋友", "朋友升职", "恭喜！这顿必须你请了哈哈", ["俏皮"]),
    ("家人", "妈妈唠叨", "知道啦，我会照顾好自己的", ["温柔"]),
    ("家人", "爸爸生日", "生日快乐，老爸辛苦了", ["温柔", "直球"]),
    ("家人", "催婚", "在认真找了，遇到合适的第一个告诉你们", ["俏皮"]),
    ("通用", "不知道怎么接", "这个我得认真想想，你是怎么看的", ["温柔"]),
    ("通用", "对方说谢谢", "不客气，能帮上忙就好", ["温柔", "直球"]),
    ("通用", "冷场了", "对了，最近有什么让你开心的事吗", ["俏皮", "温柔"]),
]
MOODS = [  # (mood, keywords, hint, strategy, empathy line)
    ("难过", ["哭", "难过", "伤心", "委屈", "失恋", "想哭"], "她情绪低，先接住，不讲道理", "先共情", "抱抱你，我在"),
    ("疲惫", ["累", "困", "加班", "好忙", "熬夜", "没睡"], "她累了，少问多陪，别给压力", "降压陪伴", "辛苦啦，先歇会儿"),
    ("不满", ["烦", "生气", "呵呵", "随便", "算了", "无语"], "她有点不爽，先认下感受再说事", "先降温", "是我没顾到你的感受"),
    ("开心", ["哈哈", "开心", "嘻嘻", "太好了", "好耶", "笑死"], "她心情不错，可以接梗升温", "接梗升温", "看你这么开心我也跟着乐"),
    ("好奇", ["?", "？", "吗", "什么", "为什么", "怎么"], "她在问你，先正面回答再抛回去", "正面回答", "好问题，我认真答你"),
]
RISKY = ["不想活", "自杀", "活着没意思", "想死", "轻生"]
TOPICS = ["综合", "找缘分", "主页简介", "关系困惑", "怎么开口", "推进策略", "约会安排", "挽回与放下"]
STARTERS = ["我在高学历实名交友 App 上想认识女生，该怎么开始？", "帮我看看我的交友主页简介怎么写更吸引人",
            "她最近回复变短了，我该怎么判断和处理？", "第一次约会去哪、聊什么比较稳？", "聊了两周，怎么自然地约她见面？"]
STYLE_TONE = {"温柔": ("慢慢来，", "我在呢"), "俏皮": ("嘿，", "哈哈"), "直球": ("说真的，", "我就直说了"),
              "幽默": ("嘿，", "哈哈"), "沉稳": ("嗯，", "我明白"), "直接": ("说真的，", "我就直说了")}


class ApiError(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg


def today():
    return datetime.date.today().isoformat()


def snip(text, n=12):
    text = re.sub(r"\s+", " ", str(text or "")).strip()
    return text if len(text) <= n else text[:n] + "…"


def lines_of(history, role=None):
    out = []
    for m in history if isinstance(history, list) else []:
        if isinstance(m, dict) and str(m.get("text", "")).strip() and (role is None or m.get("role") == role):
            out.append(str(m["text"]).strip())
    return out


def read_mood(text):
    for mood, keys, hint, strategy, empathy in MOODS:
        if any(k in text for k in keys):
            return mood, hint, strategy, empathy
    return "平静", "她语气平平，正常承接、顺手抛个小话题", "承接", "嗯嗯，我懂"


def str_list(v):
    return [str(x).strip() for x in v if str(x).strip()] if isinstance(v, list) else []


def apk_bytes(code):
    seed, out = hashlib.sha256(f"crush-stub-apk-{code}".encode()).digest(), bytearray(b"PK\x03\x04")
    while len(out) < 131072:
        seed = hashlib.sha256(seed).digest()
        out += seed
    return bytes(out)


def charge(user):
    """Uses one free AI call for this user today; 429 when the day's quota is used up."""
    if not user:  # a call that names no user (the quiz) is not counted
        return
    with LOCK:
        limit, key = int(SETTINGS["free_daily"]), (user, today())
        used = USAGE.get(key, 0)
        if used >= limit:
            raise ApiError(429, f"今日免费次数已用完（{used}/{limit}），明天再来")
        USAGE[key] = used + 1


# ---------------- handlers: (query, body, host) -> dict ----------------

def h_config(q, b, host):
    feats = {"coach": True, "reply": True, "analyze": True, "polish": True, "mbti": True, "phrases": True}
    with LOCK:
        feats.update(SETTINGS["features"])
        code, bad, free = SETTINGS["apk_version_code"], SETTINGS["apk_bad_md5"], SETTINGS["free_daily"]
    out = {"config_version": 1 + code, "announcement": f"本地测试服务：每天免费 {free} 次", "force_update": False,
           "min_app_version": "1.0.0", "features": feats, "ui_styles": ["温柔", "俏皮", "直球"], "scenes": SCENES,
           "privacy_text": "测试服务只在内存里记次数，不保存聊天内容。", "free_daily": free}
    if code > 0:
        md5 = hashlib.md5(apk_bytes(code)).hexdigest()
        out["apk_update"] = {"version_code": code, "version_name": f"1.{code}.0", "url": f"http://{host}/stub/app.apk",
                             "md5": ("0" * 32 if bad else md5), "notes": f"测试版本 {code}：修复若干问题", "force": False}
    return out


def h_entitlement(q, b, host):
    user = q.get("user", [""])[0]
    if not user:
        raise ApiError(400, "缺少 user 参数")
    with LOCK:
        free, used = int(SETTINGS["free_daily"]), USAGE.get((user, today()), 0)
    return {"pro": False, "free_daily": free, "used_today": used, "remaining": max(0, free - used)}


def h_meta(q, b, host):
    return {"coach_topics": TOPICS, "coach_starters": STARTERS}


def h_phrases(q, b, host):
    scene = q.get("scene", [""])[0]
    try:
        limit = int(q.get("limit", ["20"])[0])
    except ValueError:
        raise ApiError(400, "limit 必须是整数")
    hits = [p for p in PHRASES if not scene or p[0] == scene]
    items = [{"id": PHRASES.index(p) + 1, "scene": p[0], "trigger": p[1], "text": p[2], "styles": p[3]}
             for p in hits[:max(0, min(limit, 100))]]
    return {"total": len(hits), "items": items, "scenes": SCENES}


def h_reply(q, b, host):
    msg = str(b.get("message", "")).strip()
    if not msg:
        raise ApiError(400, "她的消息不能为空")
    ctx = b.get("context") if isinstance(b.get("context"), dict) else {}
    scene, style = ctx.get("scene") or "通用", ctx.get("style") or "温柔"
    persona = b.get("persona") if isinstance(b.get("persona"), dict) else {}
    charge(b.get("user"))
    mood, hint, strategy, empathy = read_mood(msg)
    head, tail = STYLE_TONE.get(style, ("", "我在听"))
    name = str(persona.get("name", "")).strip()
    call = name + "，" if name else ""
    quote = snip(msg)
    if scene == "职场":
        texts = [f"{call}收到，「{quote}」这件事我来跟进，稍后给你答复",
                 f"明白，关于「{quote}」，我们先对齐一下重点？", f"辛苦了，{tail}，有需要随时叫我"]
    elif scene == "家人":
        texts = [f"{call}「{quote}」我知道啦，别担心", f"听你这么说我放心多了，{tail}", "周末回家陪你们吃饭"]
    else:
        texts = [f"{head}{call}你说「{quote}」，我一下就想到你现在的样子了",
                 f"{empathy}，想听你多说几句" + ("" if mood in ("难过", "疲惫", "不满") else f"，{tail}"),
                 f"「{quote}」？那今晚换我来安排，你只负责开心"]
    avoid = set(str_list(b.get("avoid")))
    texts = [t if t not in avoid else t + "（换个说法）" for t in texts]
    base = {"难过": 78, "疲惫": 80, "不满": 72, "开心": 88, "好奇": 84}.get(mood, 82)
    labels = [style, "稳健", "推进"]
    cands = []
    for i, t in enumerate(texts):
        cands.append({"text": t, "style": labels[i], "eq_score": max(60, min(96, base + 4 - 4 * i + len(quote) % 3)),
                      "timing": "现在就回" if mood in ("难过", "不满") or i == 0 else "隔几分钟再回",
                      "risk": "低" if i < 2 else ("高" if mood in ("难过", "不满") else "中"),
                      "reaction": f"她大概会{'放松下来多说两句' if i < 2 else '被逗到或者觉得有点快'}"})
    her = lines_of(b.get("history"), "her") + [msg]
    her_style = {}
    if len(her) > 1:
        her_style = {"avg_len": sum(len(x) for x in her) // len(her),
                     "questions": sum(1 for x in her if x.endswith(("?", "？", "吗"))),
                     "laughs": sum(x.count("哈") for x in her), "lines": len(her)}
    return {"strategy": strategy, "mood": mood, "mood_hint": hint, "candidates": cands,
            "followup": {"positive": f"她接话了就顺着「{quote}」多问一句细节",
                         "vague": "她回得含糊就别追问，换个轻松话题", "reject": "她不接就先停，今天别再发第二条"},
            "boundary": "别连发三条以上，也别追问她跟谁在一起" if scene in ("暧昧", "恋爱") else "保持分寸，别越界",
            "source": "stub", "her_style": her_style}


def h_polish(q, b, host):
    text = str(b.get("text", "")).strip()
    if not text:
        raise ApiError(400, "要润色的内容不能为空")
    style = str(b.get("style", "")).strip() or "温柔"
    charge(b.get("user"))
    core = text.rstrip("。.!！~～ ")
    head, tail = STYLE_TONE.get(style, ("", "嗯"))
    return {"versions": [f"{head}{core}～", f"{core}，{tail}", f"{core}。你觉得呢？"], "style": style}


def h_mbti(q, b, host):
    poles = {"E/I": "EI", "S/N": "SN", "T/F": "TF", "J/P": "JP"}
    answers = b.get("answers")
    if not isinstance(answers, list) or not answers:
        raise ApiError(400, "没有收到测试答案")
    letters = []
    for a in answers:
        axis, v = (a.get("axis"), str(a.get("value", "")).upper()) if isinstance(a, dict) else (None, "")
        if axis not in poles or v not in poles[axis]:
            raise ApiError(400, f"测试答案无效：{axis}={v}")
        letters.append(v)
    charge(b.get("user"))
    kind = "".join(letters)
    tips = {"E": "你外向，适合主动发起话题，但记得留白让她说", "I": "你偏内向，用文字深聊是你的优势，别怕慢热",
            "S": "你务实，多聊具体的小事和计划", "N": "你爱想象，可以聊梦想和脑洞，但别太飘",
            "T": "你理性，遇到她的情绪先共情再分析", "F": "你细腻，能察觉她的情绪，这是加分项",
            "J": "你有计划性，约会安排交给你很稳，但别安排得太满", "P": "你随性，惊喜感强，记得守时和兑现承诺"}
    return {"type": kind, "advice": f"{kind}：" + "；".join(tips[c] for c in letters) + "。"}


def h_analyze(q, b, host):
    # Request:  {"text": str, "user": str}
    # Response: {"risk_level": int 0-10, "emotion": str, "emergency_reason": str ("" when none),
    #            "signals": [str], "intents": [{"intent": str, "probability": int 0-100}],
    #            "actions": [str], "avoid": [str], "replies": [str], "source": "stub"}
    # (intent/probability follow data class IntentProb(intent, probability).)
    text = str(b.get("text", "")).strip()
    if not text:
        raise ApiError(400, "请先粘贴要判读的聊天记录")
    charge(b.get("user"))
    her = [re.sub(r"^(女|她)[:：]\s*", "", x) for x in text.splitlines() if re.match(r"^(女|她)[:：]", x.strip())]
    her = her or [x.strip() for x in text.splitlines() if x.strip()]
    joined = "".join(her)
    mood, hint, _, empathy = read_mood(joined)
    short = sum(1 for x in her if len(x) <= 3)
    signals = [f"她说了 {len(her)} 句，其中 {short} 句很短", f"最后一句：「{snip(her[-1], 20)}」"]
    risk = {"难过": 6, "疲惫": 4, "不满": 7, "开心": 1, "好奇": 2}.get(mood, 3) + (1 if short * 2 > len(her) else 0)
    emergency = ""
    if any(k in text for k in RISKY):
        risk, emergency = 10, "对方提到了轻生的字眼，请先关心她的安全，必要时陪她联系家人或拨打心理援助热线 12356"
        signals.append("出现了危险字眼")
    if "没事" in joined:
        signals.append("「没事」往往是有事，只是不想先开口")
    probs = {"难过": [("需要被安慰", 60), ("想一个人静静", 25), ("试探你是否在意", 15)],
             "疲惫": [("想被体谅", 55), ("暂时不想聊", 30), ("想结束对话", 15)],
             "不满": [("在等你道歉或解释", 50), ("试探你的态度", 30), ("真的想结束话题", 20)],
             "开心": [("想和你分享", 60), ("对你有好感", 30), ("只是礼貌", 10)],
             "好奇": [("想多了解你", 55), ("在找话题", 30), ("只是随口问问", 15)]}
    intents = probs.get(mood, [("正常聊天", 50), ("等你找话题", 30), ("有点敷衍", 20)])
    if emergency:
        mood, hint, empathy = "非常低落", "马上回她，问她现在在哪、安不安全", "我现在就在，你在哪"
        intents = [("在求助，需要有人马上接住", 80), ("情绪宣泄", 20)]
    return {"risk_level": min(10, risk), "emotion": f"{mood}：{hint}", "emergency_reason": emergency,
            "signals": signals, "intents": [{"intent": i, "probability": p} for i, p in intents],
            "actions": [hint, f"回应她说的「{snip(her[-1])}」，别岔开"], "avoid": ["连发好几条追问", "讲大道理或急着给建议"],
            "replies": [f"你说「{snip(her[-1])}」，我听着呢，想说的都可以跟我说",
                        "你现在在哪？我想确认你是安全的" if emergency else f"{empathy}，要不要我陪你聊会儿别的？"],
            "source": "stub"}


def h_opener(q, b, host):
    name = str(b.get("her_name", "")).strip() or "她"
    tags, bio, job = str_list(b.get("her_tags")), str(b.get("her_bio", "")).strip(), str(b.get("her_job", "")).strip()
    if not (tags or bio or job):
        raise ApiError(400, "她的资料太少：简介、标签、职业至少填一项")
    city, intent = str(b.get("her_city", "")).strip(), str(b.get("intent", "")).strip()
    charge(b.get("user"))
    ops = []
    for t in tags[:2]:
        ops.append({"text": f"看到你也喜欢{t}，最近有什么私藏推荐吗？", "why": f"从她的标签「{t}」切入，好接话",
                    "angle": "共同兴趣", "risk": "低", "first_reply_hint": f"她推荐了就追问一句她第一次接触{t}的经历"})
    if bio:
        ops.append({"text": f"你简介里说「{snip(bio, 16)}」，这句我想听你展开讲讲", "why": "引用她自己写的话，说明你认真看了",
                    "angle": "简介细节", "risk": "低", "first_reply_hint": "她展开讲了就分享一个你自己的类似经历"})
    if job:
        ops.append({"text": f"做{job}的话，平时是不是{'在' + city if city else ''}特别忙？", "why": "从职业切入，关心但不查户口",
                    "angle": "职业", "risk": "中", "first_reply_hint": "别接着问收入和单位，聊她工作里好玩的事"})
    if intent:
        for o in ops:
            o["why"] += f"；贴合你的目标：{intent}"
    with LOCK:
        has_me = b.get("user") in PROFILES
    return {"openers": ops, "her_name": name, "has_me": has_me, "source": "stub"}


def persona_parts(b):
    p = b.get("persona") if isinstance(b.get("persona"), dict) else {}
    return p, lines_of(b.get("history"), "her"), lines_of(b.get("history"), "me")


def h_her(q, b, host):
    p, her, me = persona_parts(b)
    tags, notes = str_list(p.get("tags")), str(p.get("notes", "")).strip()
    if not (tags or notes or her):  # nothing to read: an empty profile, not billed
        return {"profile": {"source": "stub"}}
    charge(b.get("user"))
    name, age = str(p.get("name", "")).strip() or "她", p.get("age") or 0
    joined = "".join(her)
    mood = read_mood(joined)[0] if her else "平静"
    interests = tags + [k for k in ["电影", "旅行", "猫", "咖啡", "健身", "读书", "音乐", "美食"] if k in joined + notes]
    asks = [x for x in her if x.endswith(("?", "？", "吗"))]
    avg = sum(len(x) for x in her) // len(her) if her else 0
    return {"profile": {
        "who": f"{name}{f'，{age} 岁' if age else ''}，{p.get('stage', '聊得来')}" + (f"；{snip(notes, 20)}" if notes else ""),
        "values": ["在意被认真对待"] + (["重视家人"] if "家" in joined + notes else []),
        "interests": list(dict.fromkeys(interests)), "tone": f"整体{mood}，平均每句 {avg} 字",
        "pace": "回得积极" if len(her) >= len(me) else "回得偏少", "warmth": min(5, 1 + joined.count("哈") + len(her) // 4),
        "initiative": min(5, len(asks) + (1 if len(her) > len(me) else 0)), "openness": min(5, avg // 6 + 1),
        "stage_guess": "升温中" if len(her) >= 6 else "刚认识", "green_flags": [f"主动问了 {len(asks)} 个问题"] if asks else [],
        "red_flags": ["回复很短"] if her and avg <= 3 else [], "pending": [snip(x, 20) for x in asks[-2:]],
        "next_safe_topic": interests[0] if interests else "她最近的周末安排", "avoid": ["查户口式连环问"], "source": "stub"}}


def h_nextmove(q, b, host):
    p, her, me = persona_parts(b)
    charge(b.get("user"))
    stage, goal = p.get("stage") or "聊得来", p.get("goal") or "稳定每天聊"
    n = len(her) + len(me)
    step = 1 if n < 4 else 2 if n < 10 else 3
    last = her[-1] if her else ""
    return {"phase": stage, "stuck_at": "还没开始聊" if not n else ("她说得少" if len(her) < len(me) else "缺一个推进的由头"),
            "next_action": f"接住她最后那句「{snip(last)}」，再提一个轻邀约" if last else "先发一条跟她标签相关的开场",
            "timing": "今晚 8 点后" if step < 3 else "这周末前", "why": f"最近 {n} 条里她说了 {len(her)} 条，目标是「{goal}」",
            "avoid": ["一次发三条以上", "她没回就追问"], "online_plan": [f"第 {i} 步：" + s for i, s in enumerate(
                ["聊共同兴趣", "分享一件今天的小事", "约一次线上语音"][:step], 1)],
            "signals": [f"她主动问了 {sum(1 for x in her if x.endswith(('?', '？', '吗')))} 次"] + ([f"她说：「{snip(last)}」"] if last else []),
            "progress_bar": "■" * step + "□" * (5 - step) + f" {stage}", "source": "stub"}


def h_summarize(q, b, host):
    p, her, me = persona_parts(b)
    lines = lines_of(b.get("history"))
    if not lines:
        raise ApiError(400, "没有可总结的聊天记录")
    return {"summary": f"和{p.get('name') or '她'}共 {len(lines)} 条（她 {len(her)} 条，我 {len(me)} 条）。"
                       f"开头：「{snip(lines[0], 20)}」；最近：「{snip(lines[-1], 20)}」。", "source": "stub"}


def h_me_profile(q, b, host):
    prof = b.get("profile")
    if not isinstance(prof, dict):
        raise ApiError(400, "缺少 profile 资料")
    with LOCK:
        PROFILES[b.get("user")] = prof
    return {"ok": True, "filled": sum(1 for v in prof.values() if v not in ("", [], None))}


def h_me_advise(q, b, host):
    p = b.get("profile") if isinstance(b.get("profile"), dict) else None
    if p is None:
        raise ApiError(400, "缺少 profile 资料")
    charge(b.get("user"))
    her = b.get("her") if isinstance(b.get("her"), dict) else {}
    job, edu, city, hob = p.get("job", ""), p.get("education", ""), p.get("city", ""), str_list(p.get("hobbies"))
    style, target = p.get("style") or "沉稳", p.get("target") or "找女朋友"
    goal = {"认识新朋友": "多认识几个聊得来的朋友", "找女朋友": "认真谈一段恋爱", "结婚": "奔着结婚认真相处",
            "慢慢看": "先慢慢了解彼此"}.get(target, target)
    strengths = str_list(p.get("strengths")) + ([f"{edu}学历"] if edu else []) + ([f"爱好{hob[0]}"] if hob else [])
    gaps = [f"还没填{k}" for k, v in (("职业", job), ("自我介绍", p.get("bio")), ("标题", p.get("headline"))) if not v]
    headline = f"{city + '·' if city else ''}{job or '认真生活的人'}，{('爱' + hob[0]) if hob else '想认识有趣的你'}"
    return {"positioning": f"{style}型的{job or '上班族'}，目标：{target}", "archetype": f"{style}靠谱派",
            "strengths": strengths or ["资料真实"], "gaps": gaps,
            "risks": (["回复慢，容易让人觉得冷淡"] if p.get("rarely_online") else []) + (["说话太直可能吓跑人"] if style == "直接" else []),
            "rewrite": {"headline": headline, "headline_why": "标题放职业和一个爱好，让人一眼有话题",
                        "bio": f"我是{job or '一个普通上班族'}，平时{('喜欢' + '、'.join(hob[:3])) if hob else '爱琢磨生活里的小事'}。想找个人{goal}。",
                        "bio_why": "先说你是谁，再说你在找什么，别写成简历"},
            "looks": {"verdict": f"照片说明：{snip(p.get('photo_note'), 20)}" if p.get("photo_note") else "还没有照片说明",
                      "fix": ["放一张自然光下的正脸", "加一张做爱好时的生活照"]},
            "tips": [f"回复节奏「{p.get('reply_pace') or '当天回'}」，要提前在简介里说明"] +
                    ([f"聊{her.get('name')}时，可以从「{'、'.join(str_list(her.get('tags'))[:2]) or snip(her.get('notes'))}」切入"] if her.get("name") else []),
            "target_fit": f"和{her.get('name')}的匹配：{'有共同标签' if set(str_list(her.get('tags'))) & set(hob) else '需要找共同话题'}"
            if her.get("name") else f"在{p.get('scene') or '高学历实名平台'}{goal}，你的资料够用", "source": "stub"}


def h_coach(q, b, host):
    qn = str(b.get("question", "")).strip()
    if not qn:
        raise ApiError(400, "问题不能为空")
    topic = str(b.get("topic", "")).strip() or "综合"
    charge(b.get("user"))
    prof, hist = str(b.get("profile", "")).strip(), lines_of(b.get("history"))
    advice = {"找缘分": "先把主页弄清楚，每天认真打招呼 3 个人，比海投 30 个有用",
              "主页简介": "简介写「我是谁 + 平时做什么 + 想找什么样的人」，每部分一句话",
              "关系困惑": "先看她的行动而不是字面，连续三次冷淡再下结论",
              "怎么开口": "从她资料里的一个具体细节开口，别用「在吗」「你好」",
              "推进策略": "聊得顺的时候提一个具体、好拒绝的小邀约", "约会安排": "第一次见面选白天、一小时左右、能随时走的地方",
              "挽回与放下": "先停联几天，让双方冷静，再决定要不要发一条真诚的话"}.get(topic, "先弄清她现在的状态，再决定推进还是放慢")
    mood, hint, strategy, _ = read_mood(qn)
    ans = (f"你问的是「{snip(qn, 24)}」（话题：{topic}）。{advice}。"
           + (f"\n从你的描述看她可能{mood}：{hint}，这一步：{strategy}。" if mood in ("难过", "疲惫", "不满", "开心") else "")
           + (f"\n结合你给的资料「{snip(prof, 24)}」，从她在意的点切入更稳。" if prof else "")
           + (f"\n我们前面已经聊了 {len(hist)} 句，这次接着往下推。" if hist else ""))
    return {"answer": ans, "source": "stub", "tip": f"{topic}小贴士：一次只推进一小步"}


def h_feedback(q, b, host):
    msg = str(b.get("message", "")).strip()
    if not msg:
        raise ApiError(400, "反馈内容不能为空")
    with LOCK:
        FEEDBACK.append({"user": b.get("user"), "kind": b.get("kind", ""), "message": msg})
        n = len(FEEDBACK)
    return {"ok": True, "id": n}


def h_settings(q, b, host):
    def num(key):
        if isinstance(b[key], bool) or not isinstance(b[key], int):
            raise ApiError(400, f"{key} 必须是整数")
        return max(0, b[key])
    if "features" in b and not isinstance(b["features"], dict):
        raise ApiError(400, "features 必须是 JSON 对象")
    new = {k: num(k) for k in ("free_daily", "apk_version_code") if k in b}
    with LOCK:
        if b.get("reset"):
            SETTINGS.clear()
            SETTINGS.update(json.loads(json.dumps(DEFAULTS)))
            USAGE.clear()
        SETTINGS.update(new)
        SETTINGS["features"].update({k: bool(v) for k, v in b.get("features", {}).items()})
        if "apk_bad_md5" in b:
            SETTINGS["apk_bad_md5"] = bool(b["apk_bad_md5"])
        return dict(json.loads(json.dumps(SETTINGS)), feedback=[f["message"] for f in FEEDBACK[-20:]])


GET = {"/v1/config": h_config, "/v1/entitlement": h_entitlement, "/v1/meta": h_meta, "/v1/phrases": h_phrases,
       "/stub/settings": lambda q, b, h: h_settings(q, {}, h)}
POST = {"/v1/reply": h_reply, "/v1/polish": h_polish, "/v1/mbti": h_mbti, "/v1/opener": h_opener,
        "/v1/personas/analyze": h_her, "/v1/nextmove": h_nextmove, "/v1/summarize": h_summarize,
        "/v1/me/profile": h_me_profile, "/v1/me/advise": h_me_advise, "/v1/coach/chat": h_coach,
        "/v1/feedback": h_feedback, "/v1/analyze": h_analyze, "/stub/settings": h_settings}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def fail(self, status, msg):
        self.send(status, {"error": msg, "message": msg, "detail": msg})

    def route(self, table):
        url = urlparse(self.path)
        path = url.path.rstrip("/") or "/"
        if path == "/stub/app.apk" and self.command in ("GET", "HEAD"):
            with LOCK:
                code = SETTINGS["apk_version_code"]
            return self.send(200, apk_bytes(code or 1), "application/vnd.android.package-archive")
        fn = table.get(path)
        if fn is None:
            other = POST if table is GET else GET
            return self.fail(405 if path in other else 404, "请求方法不对" if path in other else f"接口不存在：{path}")
        body = {}
        if self.command == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw.decode("utf-8") or "{}")
            except (ValueError, UnicodeDecodeError):
                return self.fail(400, "请求体不是合法的 JSON")
            if not isinstance(body, dict):
                return self.fail(400, "请求体必须是 JSON 对象")
        host = self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}"
        try:
            self.send(200, fn(parse_qs(url.query), body, host))
        except ApiError as e:
            self.fail(e.status, e.msg)
        except (TypeError, ValueError) as e:
            self.fail(400, "参数格式不对，请检查字段类型")
        except Exception as e:  # noqa: BLE001 - keep the stub alive and say why
            self.fail(500, f"服务内部错误：{e}")

    def do_GET(self):
        self.route(GET)

    def do_HEAD(self):
        self.route(GET)

    def do_POST(self):
        self.route(POST)


def main():
    ap = argparse.ArgumentParser(description="Crush Keyboard backend stand-in")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--apk-version", type=int, default=0)
    args = ap.parse_args()
    DEFAULTS["apk_version_code"] = SETTINGS["apk_version_code"] = max(0, args.apk_version)
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"crush stub listening on http://{args.host}:{args.port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
