#!/usr/bin/env python3
"""Stand-in for the tracker feed server (the settings' API URL), which no machine here has.

Takes the POSTs that UploadService sends: a JSON UploadPayload with "Authorization: Bearer <token>".
A wrong or missing token gets 401, a body that is not a payload gets 400; otherwise each report is
appended to the log file (one JSON line per report, with the plate and request id) and the answer is
{"ok": true, "received": N}.

    python3 stubs/feed_server.py --port 8080 --token secret [--log reports.jsonl]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAYLOAD_KEYS = {"timeStamp": str, "licensePlate": str, "requestId": str, "reports": list}
REPORT_KEYS = {"eventTimeStamp": str, "speed": int, "ign": int, "dir": int, "sat": int, "signal": int,
               "hdop": (int, float), "vdop": (int, float), "latitude": (int, float), "longitude": (int, float)}


def is_payload(body):
    def fits(obj, keys):
        return isinstance(obj, dict) and all(isinstance(obj.get(k), t) for k, t in keys.items())
    return fits(body, PAYLOAD_KEYS) and all(fits(r, REPORT_KEYS) for r in body["reports"])


def handler(token, log_path):
    class FeedHandler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.headers.get("Authorization") != f"Bearer {token}":
                return self.answer(401, {"ok": False, "error": "unauthorized"})
            try:
                payload = json.loads(raw)
            except ValueError:
                payload = None
            if not is_payload(payload):
                return self.answer(400, {"ok": False, "error": "not an upload payload"})
            with open(log_path, "a") as log:
                for report in payload["reports"]:
                    log.write(json.dumps({"licensePlate": payload["licensePlate"],
                                          "requestId": payload["requestId"], **report}) + "\n")
            print(f"{payload['licensePlate']} request {payload['requestId']}: "
                  f"{len(payload['reports'])} reports", flush=True)
            self.answer(200, {"ok": True, "received": len(payload["reports"])})

    return FeedHandler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--token", required=True)
    parser.add_argument("--log", default="reports.jsonl")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(args.token, args.log))
    print(f"feed server on http://127.0.0.1:{args.port}/feed", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
