#!/usr/bin/env python3
"""Stand-in for the scraper service and the Telegram Bot API, for running the service on one machine.

Not the real scraper: it listens on 127.0.0.1:8000 and answers from the JSON data file named on
its command line (see stubs/sample.json and the README); Telegram messages are printed, not sent.
Usage: python3 stubs/scrapper.py stubs/sample.json
"""
import json
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATE_FORMAT = "%Y-%m-%d %H:%M:%S"
MATCH_FIELDS = ("date", "home_team", "away_team", "season", "competition")

with open(sys.argv[1], encoding="utf-8") as data_file:
    DATA = json.load(data_file)


def kelly_matches(links):
    answer = {"over25": [], "bttsOneHalf": []}
    for link in links:
        match = DATA["kelly"].get(link)
        if match:
            answer[match["strategy"]].append({field: match[field] for field in MATCH_FIELDS})
    return answer


def team_fixtures(team):
    now = datetime.now()
    fixtures = [f for f in DATA["fixtures"] if team in (f["home_team"], f["away_team"])
                and datetime.strptime(f["date"], DATE_FORMAT) >= now]
    return sorted(fixtures, key=lambda f: datetime.strptime(f["date"], DATE_FORMAT))


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, status=200):
        payload = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlsplit(self.path)
        path = "/" + url.path.lstrip("/")
        if path == "/kelly-strats/next-matches-links":
            self.answer(list(DATA["kelly"]))
        elif path == "/team/next-matches":
            self.answer(team_fixtures(parse_qs(url.query).get("team", [""])[0]))
        else:
            self.answer({"error": "not found"}, 404)

    def do_POST(self):
        path = "/" + urlsplit(self.path).path.lstrip("/")
        length = int(self.headers.get("Content-Length", 0))
        body = json.loads(self.rfile.read(length) or "null")
        if path == "/kelly-strats/next-matches":
            self.answer(kelly_matches(body or []))
        elif path == "/goals-fest/generate-csv":
            self.answer(DATA["goals_fest"])
        elif path.startswith("/bot") and path.endswith("/sendMessage"):
            print(f"Telegram message to chat {body.get('chat_id')}:\n{body.get('text')}\n", flush=True)
            self.answer({"ok": True})
        else:
            self.answer({"error": "not found"}, 404)


if __name__ == "__main__":
    print("Stand-in scraper and Telegram listening on 127.0.0.1:8000", flush=True)
    ThreadingHTTPServer(("127.0.0.1", 8000), Handler).serve_forever()
