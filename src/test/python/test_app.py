"""Rules of the Python modules: the draw schedule, prize tiers, parsing, and answers without data."""
import json
import os
import sys
import tempfile
import unittest
from datetime import datetime

sys.path.insert(0, os.path.join(os.path.dirname(__file__), "..", "..", "main", "python"))
import app  # noqa: E402
import assistant  # noqa: E402


def at(text):
    return datetime.fromisoformat(text + "+07:00")


class ScheduleTest(unittest.TestCase):
    def test_sales_close_half_an_hour_before_the_draw(self):
        self.assertEqual(app.next_draw("645", at("2026-12-16T17:29"))["draw_id"], "2026-12-16")
        after = app.next_draw("645", at("2026-12-16T17:30"))
        self.assertEqual((after["draw_id"], after["is_today"]), ("2026-12-18", False))

    def test_lotto_has_two_draws_a_day(self):
        self.assertEqual(app.next_draw("535", at("2026-12-16T12:00"))["draw_id"], "2026-12-16-13")
        self.assertEqual(app.next_draw("535", at("2026-12-16T13:05"))["draw_id"], "2026-12-16-21")
        late = app.next_draw("535", at("2026-12-16T20:31"))
        self.assertEqual((late["draw_id"], late["time"], late["is_today"]), ("2026-12-17-13", "13:00", False))

    def test_week_wraps_to_the_next_draw_day(self):
        self.assertEqual(app.next_draw("655", at("2026-12-19T18:00"))["date"], "2026-12-22")
        with self.assertRaises(ValueError):
            app.next_draw("999")


class PrizeTest(unittest.TestCase):
    def test_tiers(self):
        self.assertEqual(app.prize("645", 3, False), "Giải Ba")
        self.assertIsNone(app.prize("645", 2, False))
        self.assertEqual(app.prize("655", 5, True), "Jackpot 2")
        self.assertEqual(app.prize("655", 5, False), "Giải Nhất")
        self.assertEqual(app.prize("535", 5, True), "Giải Độc đắc")
        self.assertEqual(app.prize("535", 4, False), "Giải Ba")
        self.assertEqual(app.prize("535", 1, True), "Giải Khuyến khích")
        self.assertIsNone(app.prize("535", 2, False))

    def test_special_numbers(self):
        power = {"main": [1, 2, 3, 4, 5, 6], "special": 9}
        lotto = {"main": [1, 2, 3, 4, 5], "special": 9}
        self.assertTrue(app.check_sets("655", power, [{"main": [1, 2, 3, 4, 5, 9]}])[0]["special_hit"])
        self.assertEqual(app.check_sets("535", lotto, [{"main": [1, 2, 3, 30, 31], "special": 9}])[0]["prize"],
                         "Giải Tư")


class DataTest(unittest.TestCase):
    def test_bad_rows_are_refused(self):
        with self.assertRaises(ValueError):
            app.parse_results("645", "00001,2026-12-13,18:00,01 02 03 04 05 46,\n")
        with self.assertRaises(ValueError):
            app.parse_results("535", "00001,2026-12-13,18:00,01 01 03 04 05,2\n")

    def test_answers_without_data_say_so(self):
        empty = tempfile.mkdtemp()
        for question in assistant.SUGGESTIONS[:3] + assistant.SUGGESTIONS[5:6] + ["Mới nhất?"]:
            reply = json.loads(assistant.ask_json(empty, question, '{"game": "535"}'))["reply"]
            self.assertTrue(reply.startswith("Chưa có dữ liệu kết quả Lotto 5/35"), question)
        odds = json.loads(assistant.ask_json(empty, "Tỉ lệ trúng Jackpot?", '{"game": "535"}'))["reply"]
        self.assertIn("3.895.584", odds)
        self.assertIn("bạn có thể hỏi", json.loads(assistant.ask_json(empty, "xin chào", "{}"))["reply"].lower())

    def test_answers_from_results_and_context(self):
        folder = tempfile.mkdtemp()
        os.makedirs(os.path.join(folder, "results"))
        with open(app.results_path(folder, "645"), "w") as f:
            json.dump(app.parse_results("645", "00002,2026-12-13,18:00,01 04 05 07 23 25,\n"
                                               "00001,2026-12-11,18:00,07 10 13 24 27 32,\n"), f)
        ctx = json.dumps({"game": "645", "spend": {"month": "12/2026", "tickets": 2, "amount": 20000},
                          "sent": [{"game": "645", "draw_id": "2026-12-13",
                                    "message": "645 K1 S 01 04 05 30 31 32 S 02 03 06 08 09 11"}]})

        def ask(question):
            return json.loads(assistant.ask_json(folder, question, ctx))["reply"]
        self.assertIn("kỳ #00002 ngày 13/12/2026", ask("Số 07 về lần cuối khi nào?"))
        self.assertIn("về 2 lần", ask("so 7 ve lan cuoi khi nao"))
        self.assertIn("07 (2 lần)", ask("Số nào về nhiều nhất?"))
        self.assertIn("2 vé, tổng 20.000đ", ask("Tháng này tôi chi bao nhiêu?"))
        self.assertIn("Kỳ 2026-12-13: 2 bộ, 01 04 05 30 31 32 trúng Giải Ba.", ask("Vé tôi mua có trúng không?"))


if __name__ == "__main__":
    unittest.main()
