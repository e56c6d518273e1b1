#!/usr/bin/env python3
"""Stand-in for the guide server (EyeSyncBO.SERVER_ADDRESS), listening where stubs/hosts points
api.channelguide.example. POST / answers {"AssetPath": "<its own URL>/assets", "ServerLocations":
[...]} from data/guide.json; GET /assets/<name> serves that image from data/images."""
import json, os, sys
from http.server import HTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGES = os.path.join(HERE, "data", "images")


def send(handler, status, body, content_type):
    handler.send_response(status)
    handler.send_header("Content-Type", content_type)
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    handler.wfile.write(body)


def serve_file(handler, folder, name):
    path = os.path.join(folder, os.path.basename(name))
    if os.path.isfile(path):
        with open(path, "rb") as f:
            send(handler, 200, f.read(), "image/png")
    else:
        send(handler, 404, b"not found", "text/plain")


class Guide(BaseHTTPRequestHandler):
    def do_POST(self):
        with open(os.path.join(HERE, "data", "guide.json")) as f:
            networks = json.load(f)
        body = {"AssetPath": "http://%s/assets" % self.headers["Host"], "ServerLocations": networks}
        send(self, 200, json.dumps(body).encode(), "application/json")

    def do_GET(self):
        if self.path.startswith("/assets/"):
            serve_file(self, IMAGES, self.path[len("/assets/"):])
        else:
            send(self, 404, b"not found", "text/plain")


if __name__ == "__main__":
    host, port = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.2", 80
    server = HTTPServer((host, port), Guide)
    print("guide: ready on %s:%d" % (host, port), flush=True)
    server.serve_forever()
