#!/usr/bin/env python3
"""Stand-in for the till's tracking API and for the customer call screen (not the real hosts).

Answers on HTTP (port 9095 by default):
  POST /items/suiviOrderKitchen and POST /items/closeOrderKitchen: the till's order tracking;
  GET /new_order?number=...: the call screen showing a ready order.
Each request is appended to a file as one JSON line {"path": ..., "query": ..., "body": ...}
before the answer {"error": ""} is sent.

    python3 stubs/till.py [--port 9095] [--out till_calls.jsonl]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROUTES = {("POST", "/items/suiviOrderKitchen"), ("POST", "/items/closeOrderKitchen"), ("GET", "/new_order")}


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        url = urlsplit(self.path)
        if (method, url.path) not in ROUTES:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        record = {"path": url.path, "query": parse_qs(url.query), "body": json.loads(body) if body else None}
        with open(self.server.out, "a") as out:
            out.write(json.dumps(record) + "\n")
        data = json.dumps({"error": ""}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=9095)
    parser.add_argument("--out", default="till_calls.jsonl")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.out = args.out
    server.serve_forever()


if __name__ == "__main__":
    main()
