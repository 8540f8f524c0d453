#!/usr/bin/env python3
"""Stand-in for the results source, a server that can't be had here.

Serves the results files of a folder (default stubs/results: one <game>.csv per game, in the
format that src/main/python/app.py reads) over HTTP on this machine. The app reaches it through
the VAIS_RESULTS_URL setting, e.g. http://localhost:18969/.
Usage: python3 stubs/results_server.py [port] [folder]
"""
import functools
import http.server
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 18969
folder = sys.argv[2] if len(sys.argv) > 2 else "stubs/results"
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer(("localhost", port), handler).serve_forever()
