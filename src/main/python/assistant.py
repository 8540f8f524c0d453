"""Trợ lý VAIS Chat: trả lời từ dữ liệu kết quả của app và ngữ cảnh ChatActivity gửi kèm.

ask_json(app_dir, question, settings_json) -> {"reply": ..., "suggestions": [...]}.
"""
import json
import re
import unicodedata
from math import comb

import app

SUGGESTIONS = ["Số 07 về lần cuối khi nào?", "Kết quả mới nhất", "Số nào về nhiều nhất?",
               "Mấy giờ chốt bán?", "Tháng này tôi chi bao nhiêu?", "Vé tôi mua có trúng không?",
               "Tỉ lệ trúng Jackpot?"]
NO_DATA = "Chưa có dữ liệu kết quả %s. Hãy kéo màn hình chính xuống để cập nhật rồi hỏi lại."


def plain(text):
    """Chữ thường, bỏ dấu tiếng Việt, để nhận câu hỏi dù gõ có dấu hay không."""
    text = unicodedata.normalize("NFD", text.lower().replace("đ", "d"))
    return "".join(c for c in text if unicodedata.category(c) != "Mn")


def numbers(nums):
    return " ".join("%02d" % n for n in nums)


def describe(draw):
    special = "" if draw["special"] is None else " - %02d" % draw["special"]
    return "kỳ #%s ngày %s %s: %s%s" % (draw["draw"], day(draw["date"]), draw["time"],
                                       numbers(draw["main"]), special)


def day(iso):
    return "/".join(reversed(iso.split("-")))


def money(value):
    return "{:,}đ".format(int(value)).replace(",", ".")


def sets_of(message):
    """Các bộ số trong tin nhắn đã gửi: "645 K1 S 01 02 ... S ..." (535 có "-ĐB")."""
    sets = []
    for part in re.findall(r"S((?: \d\d)+)(?:-(\d\d))?", message):
        sets.append({"main": [int(n) for n in part[0].split()],
                     "special": int(part[1]) if part[1] else None})
    return sets


def answer(app_dir, question, ctx):
    game = ctx.get("game") if ctx.get("game") in app.GAMES else "645"
    info = app.GAMES[game]
    name = info["name"]
    q = plain(question)
    draws = app.load(app_dir, game)
    needs_data = not draws and not re.search(r"chot|gio|chi |chi$|ti le|xac suat|jackpot", q)
    number = re.search(r"\bso (\d{1,2})\b", q)
    if needs_data and re.search(r"ket qua|moi nhat|ve lan cuoi|nhieu nhat|hay ve|trung|so \d", q):
        return NO_DATA % name
    if number and re.search(r"lan cuoi|khi nao|bao gio", q):
        n = int(number.group(1))
        if not 1 <= n <= info["max"]:
            return "%s chỉ có các số từ 01 đến %02d." % (name, info["max"])
        found = [d for d in draws if n in d["main"]]
        if not found:
            return "Số %02d chưa về trong %d kỳ %s đã lưu." % (n, len(draws), name)
        return "Số %02d về lần cuối ở %s %s. Trong %d kỳ gần nhất nó về %d lần." % (
            n, name, describe(found[0]), min(len(draws), 100),
            sum(n in d["main"] for d in draws[:100]))
    if "ket qua" in q or "moi nhat" in q:
        return "Kết quả %s mới nhất, %s." % (name, describe(draws[0]))
    if "nhieu nhat" in q or "hay ve" in q:
        top = app.frequencies(draws, 100)[:5]
        return "Trong %d kỳ %s gần nhất, các số về nhiều nhất: %s." % (
            min(len(draws), 100), name, ", ".join("%02d (%d lần)" % t for t in top))
    if "chot" in q or "gio" in q:
        nxt = app.next_draw(game)
        return "%s quay lúc %s (%s). Kỳ tới ngày %s lúc %s; app chốt nhận vé lúc %s, %d phút trước giờ quay." % (
            name, " và ".join(info["times"]), "hằng ngày" if len(info["days"]) == 7 else
            ", ".join("CN" if d == 6 else "T%d" % (d + 2) for d in info["days"]),
            day(nxt["date"]), nxt["time"], nxt["close"], app.CLOSE_MINUTES)
    if re.search(r"\bchi\b|tieu|tien", q):
        spend = ctx.get("spend") or {}
        text = "Tháng %s bạn đã gửi mua %d vé, tổng %s." % (
            spend.get("month", ""), spend.get("tickets", 0), money(spend.get("amount", 0)))
        if spend.get("limit"):
            text += " Hạn mức tháng: %s%s." % (money(spend["limit"]),
                                                 ", đã chạm hạn mức" if spend.get("limit_reached") else "")
        return text
    if "trung" in q and ("ve" in q or "mua" in q):
        return check_sent(app_dir, game, ctx.get("sent") or [], draws)
    if "ti le" in q or "xac suat" in q or "jackpot" in q:
        odds = comb(info["max"], info["pick"]) * (12 if game == "535" else 1)
        return "Mỗi vé %s có xác suất trúng giải cao nhất là 1 trên %s." % (
            name, "{:,}".format(odds).replace(",", "."))
    return ("VAIS chưa hiểu câu hỏi này. Bạn có thể hỏi: kết quả mới nhất, một số về lần cuối khi "
            "nào, số nào về nhiều nhất, mấy giờ chốt bán, tháng này chi bao nhiêu, vé đã mua có "
            "trúng không, hoặc tỉ lệ trúng Jackpot.")


def check_sent(app_dir, game, sent, draws):
    name = app.GAMES[game]["name"]
    lines = []
    for entry in sent:
        if entry.get("game") != game:
            continue
        draw = next((d for d in draws if d["draw_id"] == entry.get("draw_id")), None)
        if draw is None:
            lines.append("Kỳ %s: chưa có kết quả." % entry.get("draw_id"))
            continue
        results = app.check_sets(game, draw, sets_of(entry.get("message", "")))
        won = [r for r in results if r["prize"]]
        lines.append("Kỳ %s: %d bộ, %s." % (entry.get("draw_id"), len(results), "; ".join(
            "%s trúng %s" % (numbers(r["main"]), r["prize"]) for r in won) or "không trúng"))
    if not lines:
        return "Bạn chưa gửi vé %s nào trong nhật ký." % name
    return "Vé %s bạn đã gửi:\n%s" % (name, "\n".join(lines))


def ask_json(app_dir, question, settings_json):
    ctx = json.loads(settings_json or "{}")
    return json.dumps({"reply": answer(app_dir, question, ctx), "suggestions": SUGGESTIONS},
                      ensure_ascii=False)
