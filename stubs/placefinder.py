#!/usr/bin/env python3
"""Stand-in for the place finder (LocationBO.URL), listening where stubs/hosts points
query.yahooapis.com. POST /v1/public/yql?...&q=... whose query ends in text="LAT,LON" answers the
Result (city, state, country, countrycode, statecode) of the place in data/places.json nearest to
that point, and {"query":{"results":null}} when the query has no point."""
import json, math, os, re, sys
from http.server import HTTPServer
from urllib.parse import urlparse, parse_qs

from guide import HERE, BaseHTTPRequestHandler, send

POINT = re.compile(r'text="(-?[0-9.]+),(-?[0-9.]+)"')


def nearest(lat, lon):
    with open(os.path.join(HERE, "data", "places.json")) as f:
        places = json.load(f)
    def miles(p):
        dlat, dlon = math.radians(p["lat"] - lat), math.radians(p["lon"] - lon)
        a = math.sin(dlat / 2) ** 2 + math.cos(math.radians(lat)) * math.cos(math.radians(p["lat"])) * math.sin(dlon / 2) ** 2
        return 3958.8 * 2 * math.asin(math.sqrt(a))
    place = min(places, key=miles)
    return {k: place[k] for k in ("city", "state", "country", "countrycode", "statecode")}


class PlaceFinder(BaseHTTPRequestHandler):
    def do_POST(self):
        query = parse_qs(urlparse(self.path).query).get("q", [""])[0]
        point = POINT.search(query)
        results = {"Result": nearest(float(point.group(1)), float(point.group(2)))} if point else None
        send(self, 200, json.dumps({"query": {"results": results}}).encode(), "application/json")


if __name__ == "__main__":
    host, port = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.3", 80
    server = HTTPServer((host, port), PlaceFinder)
    print("placefinder: ready on %s:%d" % (host, port), flush=True)
    server.serve_forever()
