#!/usr/bin/env python3
"""Stand-in for the kitchen label printer (not the real device).

Listens on TCP (port 9100 by default) like a raw network label printer and appends every
job it receives to a file, one job after another, each followed by a line of dashes.
A connection that sends nothing (the program checking that the printer answers) saves nothing.

    python3 stubs/printer.py [--port 9100] [--out printer_jobs.txt]
"""
import argparse
import socketserver


class Job(socketserver.StreamRequestHandler):
    def handle(self):
        data = self.rfile.read()
        if data:
            with open(self.server.out, "ab") as out:
                out.write(data + b"\n----\n")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=9100)
    parser.add_argument("--out", default="printer_jobs.txt")
    args = parser.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    with socketserver.ThreadingTCPServer((args.host, args.port), Job) as server:
        server.out = args.out
        server.serve_forever()


if __name__ == "__main__":
    main()
