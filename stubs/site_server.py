#!/usr/bin/env python3
"""Stand-in for the brand's web site, a server that is not rebuilt.

Serves the files of stubs/site/ over HTTP on 127.0.0.1 and, as the site does, sends with each
answer a Set-Cookie for the session cookie (sbtssid, a new id each time) and one for the
first-request cookie. Usage: python3 stubs/site_server.py [port]   (default 8080)
"""
import functools
import http.server
import os
import sys
import uuid


class SiteHandler(http.server.SimpleHTTPRequestHandler):
    def end_headers(self):
        self.send_header("Set-Cookie", "sbtssid=%s; Path=/" % uuid.uuid4().hex)
        self.send_header("Set-Cookie", "firstrequest=1; Path=/")
        super().end_headers()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "site")
    handler = functools.partial(SiteHandler, directory=folder)
    print("site stand-in on http://127.0.0.1:%d/ serving %s" % (port, folder), flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
