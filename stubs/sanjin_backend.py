#!/usr/bin/env python3
"""Stand-in for the update / notice backend that SanjinUpdateManager.check posts to.

Not the real service: a small working replacement on python3's standard library. It answers the
POSTed JSON {device_id, package_name, version_code} from sanjin_config.json beside it, read again
for every request. A package the config does not know gets {"msg": "项目未配置"}, the app's fallback.

    python3 stubs/sanjin_backend.py [port]      # default 8787, on 127.0.0.1

and point the app at it with the system property sanjin.api=http://127.0.0.1:8787/ (see README).
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "sanjin_config.json")


def answer(request, config):
    app = config.get("packages", {}).get(request.get("package_name"))
    if app is None:
        return {"msg": "项目未配置"}
    return {
        "needUpdate": int(request.get("version_code", 0)) < app.get("latestVersionCode", 0),
        "isForce": app.get("isForce", False),
        "downloadUrl": app.get("downloadUrl", ""),
        "updateLog": app.get("updateLog", ""),
        "isBlocked": request.get("device_id") in app.get("blockedDevices", []),
        "isNoticeEnabled": app.get("isNoticeEnabled", False),
        "noticeTitle": app.get("noticeTitle", ""),
        "noticeContent": app.get("noticeContent", ""),
    }


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            with open(CONFIG, encoding="utf-8") as f:
                code, reply = 200, answer(request, json.load(f))
        except ValueError as e:
            code, reply = 400, {"msg": str(e)}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("sanjin stand-in on http://127.0.0.1:%d/" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
