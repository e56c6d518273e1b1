#!/usr/bin/env python3
"""Stand-in for the venue's streaming box on the venue's Wi-Fi, from the channels in
data/venue.json. Usage: venue.py [names|controller].
- SSDP: every second, per channel, a NOTIFY ssdp:alive to 239.255.255.250:1900 that announces the
  channel by name (names mode) or the controller's URL with the channel id (controller mode);
  ssdp:byebye when it stops.
- Images: TCP at each channel's LOCATION; it reads one byte, then sends a 1024-byte header as
  SSDPParseMsg.parseImageData reads it (in two writes), then file A, then file B.
- Controller (HTTP, controller mode): GET /?id=&os=&device= lists the channels; GET /<image>
  serves an image; GET /<channel id>?id=... records and prints which device is on which channel.
- Audio: a datagram of 16-bit PCM to each channel's multicast group every 20 ms."""
import json, math, os, signal, socket, struct, sys, threading, time
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

from guide import HERE, BaseHTTPRequestHandler, send, serve_file

SSDP = ("239.255.255.250", 1900)
IMAGES = os.path.join(HERE, "data", "images")
with open(os.path.join(HERE, "data", "venue.json")) as f:
    VENUE = json.load(f)
CONTROLLER = VENUE["controller"]
CONTROLLER_URL = "http://%s:%d" % (CONTROLLER["host"], CONTROLLER["port"])
MODE = sys.argv[1] if len(sys.argv) > 1 else "names"


def address(text):
    host, port = text.split(":")
    return host, int(port)


def announcement(channel, nts):
    name = CONTROLLER_URL + "/" + channel["id"] if MODE == "controller" else channel["name"]
    lines = ["NOTIFY * HTTP/1.1", "HOST: " + channel["multicast"], "NT: Streaming:EyeSync", "NTS: " + nts,
             "LOCATION: %s:%d" % (VENUE["imageHost"], channel["imagePort"]),
             "CHANNELINFO:%s:%s" % (name, channel["network"]),
             'LISTEN: listen.eyesync.signet.tv "%s"' % channel["unicast"]]
    return ("\r\n".join(lines) + "\r\n\r\n").encode()


def multicast_socket():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 1)
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_LOOP, 1)
    return sock


def announce(sock, nts):
    for channel in VENUE["channels"]:
        sock.sendto(announcement(channel, nts), SSDP)


def image_header(index, name_a, name_b, length_a, length_b, ip, port):
    fields = bytes([len(name_a) + 1, len(name_b) + 1]) + name_a + b"\0" + name_b + b"\0" \
        + struct.pack(">iii", index, length_a, length_b) + socket.inet_aton(ip) + struct.pack("<H", port)
    return (bytes([1 + len(fields)]) + fields).ljust(1024, b"\0")


def serve_images(index, channel):
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((VENUE["imageHost"], channel["imagePort"]))
    server.listen(5)
    names = channel["images"]
    while True:
        conn, _ = server.accept()
        try:
            conn.recv(1)
            files = []
            for name in names:
                with open(os.path.join(IMAGES, name), "rb") as f:
                    files.append(f.read())
            header = image_header(index, names[0].encode(), names[1].encode(), len(files[0]), len(files[1]),
                                  VENUE["imageHost"], channel["imagePort"])
            # the header comes in two pieces, as TCP may deliver it: its fields, then its padding
            conn.sendall(header[:64])
            time.sleep(0.05)
            conn.sendall(header[64:] + files[0] + files[1])
        except OSError:
            pass
        finally:
            conn.close()


def stream_audio(sock):
    step = 0
    while True:
        for n, channel in enumerate(VENUE["channels"]):
            samples = [int(8000 * math.sin(2 * math.pi * (220 * (n + 1)) * (step * 960 + i) / 48000)) for i in range(960)]
            sock.sendto(struct.pack("<960h", *samples), address(channel["multicast"]))
        step += 1
        time.sleep(0.02)


class Controller(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        target = url.path.lstrip("/")
        ids = {c["id"]: c for c in VENUE["channels"]}
        if target == "":
            body = {c["id"]: {"title": c["name"], "networkName": c["network"], "polling": CONTROLLER["polling"],
                              "channelImage": c["images"][0], "multicastAddress": c["multicast"],
                              "unicastAddress": c["unicast"], "duration": 3600, "startTime": int(time.time())}
                    for c in VENUE["channels"]}
            send(self, 200, json.dumps(body).encode(), "application/json")
        elif target in ids:
            query = parse_qs(url.query)
            print("controller: device %s (%s) on channel %s" % (query.get("id", ["?"])[0], query.get("device", ["?"])[0], target),
                  flush=True)
            send(self, 200, b"{}", "application/json")
        else:
            serve_file(self, IMAGES, target)

    def log_message(self, *args):
        pass


def main():
    sock = multicast_socket()

    def stop(*_):
        announce(sock, "ssdp:byebye")
        os._exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    for index, channel in enumerate(VENUE["channels"]):
        threading.Thread(target=serve_images, args=(index, channel), daemon=True).start()
    threading.Thread(target=stream_audio, args=(multicast_socket(),), daemon=True).start()
    if MODE == "controller":
        server = ThreadingHTTPServer((CONTROLLER["host"], CONTROLLER["port"]), Controller)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("venue: ready in %s mode" % MODE, flush=True)
    while True:
        announce(sock, "ssdp:alive")
        time.sleep(1)


if __name__ == "__main__":
    main()
