"""Kết quả Vietlott, lịch quay, mô hình dự đoán và tra cứu cho PyBridge.

Mỗi hàm mà Java gọi trả về một chuỗi JSON. Kết quả được lưu trong app_dir/results/<game>.json,
mới nhất trước. Nguồn kết quả: RESULTS_URL/<game>.csv, mỗi dòng "kỳ,yyyy-mm-dd,HH:MM,số chính
cách nhau bằng dấu cách,số đặc biệt (có thể trống)".
"""
import csv
import io
import json
import os
import random
import re
import urllib.request
from collections import Counter
from datetime import datetime, timedelta, timezone

RESULTS_URL = os.environ.get("VAIS_RESULTS_URL", "https://results.example/vietlott/")
VN = timezone(timedelta(hours=7))
# Số chọn, số lớn nhất, số đặc biệt lớn nhất (0 = không có), các thứ quay (0 = thứ Hai), giờ quay.
GAMES = {
    "645": {"name": "Mega 6/45", "pick": 6, "max": 45, "special": 0, "days": (2, 4, 6),
            "times": ("18:00",)},
    "655": {"name": "Power 6/55", "pick": 6, "max": 55, "special": 55, "days": (1, 3, 5),
            "times": ("18:00",)},
    "535": {"name": "Lotto 5/35", "pick": 5, "max": 35, "special": 12, "days": tuple(range(7)),
            "times": ("13:00", "21:00")},
}
CLOSE_MINUTES = 30  # Dừng nhận vé trước giờ quay.
WINDOWS = (30, 100, 300)
MODEL = ("Mô hình chọn số theo tần suất: mỗi số được rút với trọng số 1 + số lần về trong 100 kỳ "
         "gần nhất, kỳ càng mới càng nặng. Kết quả xổ số là ngẫu nhiên, dự đoán không bảo đảm trúng.")


def game_info(game):
    if game not in GAMES:
        raise ValueError("Loại vé không hợp lệ: %s" % game)
    return GAMES[game]


def now_vn():
    # VAIS_NOW (an ISO time) fixes the clock, as the tests do.
    fixed = os.environ.get("VAIS_NOW")
    return datetime.fromisoformat(fixed) if fixed else datetime.now(VN)


def draw_id(game, date, time):
    """645 và 655 quay một kỳ mỗi ngày nên mã kỳ là ngày; 535 thêm giờ quay."""
    return date if game != "535" else "%s-%s" % (date, time[:2])


def next_draw(game, now=None):
    """Kỳ quay kế tiếp còn nhận vé (trước giờ quay CLOSE_MINUTES phút), theo giờ Việt Nam."""
    info = game_info(game)
    now = now or now_vn()
    for days in range(8):
        day = (now + timedelta(days=days)).date()
        if day.weekday() not in info["days"]:
            continue
        for time in info["times"]:
            hour, minute = map(int, time.split(":"))
            at = datetime(day.year, day.month, day.day, hour, minute, tzinfo=VN)
            close = at - timedelta(minutes=CLOSE_MINUTES)
            if close > now:
                date = day.isoformat()
                return {"game": game, "draw_id": draw_id(game, date, time), "date": date,
                        "time": time, "close": close.strftime("%H:%M"),
                        "is_today": day == now.date()}


def next_draw_json(game):
    return json.dumps(next_draw(game), ensure_ascii=False)


def results_path(app_dir, game):
    return os.path.join(app_dir, "results", game + ".json")


def load(app_dir, game):
    """Các kỳ đã lưu, mới nhất trước; chưa cập nhật lần nào thì là danh sách rỗng."""
    try:
        with open(results_path(app_dir, game), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return []


def parse_results(game, text):
    info = game_info(game)
    draws = []
    for row in csv.reader(io.StringIO(text)):
        if not row or row[0].startswith("#"):
            continue
        number, date, time, main, special = (row + [""])[:5]
        nums = sorted(int(n) for n in main.split())
        datetime.strptime(date + " " + time, "%Y-%m-%d %H:%M")
        if len(set(nums)) != info["pick"] or not all(1 <= n <= info["max"] for n in nums):
            raise ValueError("Dữ liệu kỳ %s không hợp lệ." % number)
        draws.append({"draw": number, "date": date, "time": time, "main": nums,
                      "special": int(special) if special.strip() else None,
                      "draw_id": draw_id(game, date, time)})
    draws.sort(key=lambda d: (d["date"], d["time"]), reverse=True)
    return draws


def refresh_data(app_dir):
    """Tải kết quả cả ba loại vé từ nguồn kết quả rồi lưu lại."""
    os.makedirs(os.path.join(app_dir, "results"), exist_ok=True)
    counts = {}
    for game in GAMES:
        try:
            with urllib.request.urlopen(RESULTS_URL + game + ".csv", timeout=20) as response:
                text = response.read().decode("utf-8")
        except OSError as e:
            raise ConnectionError("Không tải được kết quả %s: %s" % (GAMES[game]["name"], e))
        draws = parse_results(game, text)
        with open(results_path(app_dir, game), "w", encoding="utf-8") as f:
            json.dump(draws, f, ensure_ascii=False)
        counts[game] = len(draws)
    return json.dumps({"updated": counts})


def frequencies(draws, window):
    """[[số, số lần về], ...] trong `window` kỳ gần nhất, nhiều nhất trước."""
    counts = Counter(n for d in draws[:window] for n in d["main"])
    return sorted(counts.items(), key=lambda item: (-item[1], item[0]))


def weights(draws, largest, key):
    """Trọng số 1 + số lần về trong 100 kỳ gần nhất, kỳ mới nặng hơn kỳ cũ."""
    weight = {n: 1.0 for n in range(1, largest + 1)}
    for age, d in enumerate(draws[:100]):
        values = d["main"] if key == "main" else [d["special"]]
        for n in values:
            if n in weight:
                weight[n] += 1.0 - age / 200.0
    return weight


def draw_numbers(weight, count, rng):
    pool = dict(weight)
    chosen = []
    for _ in range(count):
        n = rng.choices(list(pool), list(pool.values()))[0]
        chosen.append(n)
        del pool[n]
    return sorted(chosen)


def predict_now(app_dir, game, mode, lines):
    info = game_info(game)
    lines = int(lines)
    if not 1 <= lines <= 10:
        raise ValueError("Số vé phải từ 1 đến 10.")
    draws = load(app_dir, game)
    rng = random.SystemRandom()
    main_weight = weights(draws, info["max"], "main")
    special_weight = weights(draws, info["special"], "special") if game == "535" else None
    sets, seen = [], set()
    while len(sets) < lines:
        main = draw_numbers(main_weight, info["pick"], rng)
        if tuple(main) in seen:
            continue
        seen.add(tuple(main))
        special = draw_numbers(special_weight, 1, rng)[0] if special_weight else None
        sets.append({"main": main, "special": special})
    target = next_draw(game)
    prediction = dict(target, mode=mode, sets=sets, based_on=len(draws),
                      model=MODEL if draws else "Chưa có dữ liệu kết quả: các số được chọn đều nhau.")
    return json.dumps({"prediction": prediction}, ensure_ascii=False)


def get_dashboard(app_dir):
    games = {}
    for game, info in GAMES.items():
        draws = load(app_dir, game)
        games[game] = {"name": info["name"], "latest": draws[0] if draws else None,
                       "next": next_draw(game), "recent": draws[:10], "count": len(draws),
                       "stats": {str(w): frequencies(draws, w) for w in WINDOWS}}
    return json.dumps({"model": MODEL, "games": games}, ensure_ascii=False)


def search_draws(app_dir, game, query):
    """Tìm theo ngày (16/12/2026 hoặc 2026-12-16), số kỳ (#01234 hoặc 3 chữ số trở lên) hoặc một số."""
    info = game_info(game)
    draws = load(app_dir, game)
    q = query.strip().lstrip("#") if query else ""
    date = re.fullmatch(r"(\d{1,2})[/-](\d{1,2})[/-](\d{4})", q)
    iso = re.fullmatch(r"\d{4}-\d{2}-\d{2}", q)
    result = {"query": query, "game": game, "draws": [], "last": None}
    if date or iso:
        day = q if iso else "%s-%02d-%02d" % (date.group(3), int(date.group(2)), int(date.group(1)))
        result.update(kind="date", draws=[d for d in draws if d["date"] == day])
    elif q.isdigit() and (len(q) >= 3 or query.strip().startswith("#")):
        result.update(kind="draw", draws=[d for d in draws if int(d["draw"]) == int(q)])
    elif q.isdigit() and 1 <= int(q) <= info["max"]:
        found = [d for d in draws if int(q) in d["main"]]
        result.update(kind="number", draws=found[:20], last=found[0] if found else None)
    else:
        raise ValueError("Hãy nhập một ngày (16/12/2026), số kỳ (#01234) hoặc một số từ 1 đến %d."
                         % info["max"])
    return result


def search_draws_json(app_dir, game, query):
    return json.dumps(search_draws(app_dir, game, query), ensure_ascii=False)


def prize(game, hits, special_hit):
    """Hạng giải theo số trùng số chính và số đặc biệt; None là không trúng."""
    if game == "645":
        return {6: "Jackpot", 5: "Giải Nhất", 4: "Giải Nhì", 3: "Giải Ba"}.get(hits)
    if game == "655":
        if hits == 5 and special_hit:
            return "Jackpot 2"
        return {6: "Jackpot 1", 5: "Giải Nhất", 4: "Giải Nhì", 3: "Giải Ba"}.get(hits)
    if hits >= 3 or special_hit:
        names = {5: ("Giải Độc đắc", "Giải Nhất"), 4: ("Giải Nhì", "Giải Ba"),
                 3: ("Giải Tư", "Giải Năm")}
        return names[hits][0 if special_hit else 1] if hits >= 3 else "Giải Khuyến khích"
    return None


def check_sets(game, draw, sets):
    results = []
    for s in sets:
        hits = sorted(set(s["main"]) & set(draw["main"]))
        # 655's special is the draw's bonus ball: it counts when it is among the set's numbers.
        special_hit = draw["special"] is not None and (
            s.get("special") == draw["special"] if game == "535" else draw["special"] in s["main"])
        results.append({"main": s["main"], "special": s.get("special"), "hits": hits,
                        "special_hit": special_hit, "prize": prize(game, len(hits), special_hit)})
    return results


def check_sets_json(app_dir, game, sets_json):
    game_info(game)
    draws = load(app_dir, game)
    if not draws:
        raise ValueError("Chưa có dữ liệu kết quả. Hãy kéo xuống để cập nhật.")
    sets = json.loads(sets_json)
    return json.dumps({"draw": draws[0], "results": check_sets(game, draws[0], sets)},
                      ensure_ascii=False)
