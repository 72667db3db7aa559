#!/usr/bin/env python3
"""Stand-in for the game's server (not the real one): one small program on 127.0.0.1.

It answers the launcher's API from the data files in a folder (stubs/data by default) and serves
web files from stubs/web for the game screen's local proxy. Each server in servers.json gets two
TCP listeners of this program where it says "listen": its login and game ports, which echo what
they receive; its "online" count is the number of clients connected to them.

    python3 stubs/game_server.py [--port 8080] [--data DIR] [--web DIR]

Prints "listening on PORT" once it is ready (--port 0 picks a free one).
"""
import argparse, hashlib, json, os, socket, socketserver, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = "stand-in"


class Echo(socketserver.BaseRequestHandler):
    def handle(self):
        owner = self.server.owner
        with owner.lock:
            owner.connected[self.server.server_id] = owner.connected.get(self.server.server_id, 0) + 1
        try:
            while True:
                data = self.request.recv(65536)
                if not data:
                    break
                self.request.sendall(data)
        except OSError:
            pass
        finally:
            with owner.lock:
                owner.connected[self.server.server_id] -= 1


class Stub:
    def __init__(self, data, web):
        self.data, self.web = data, web
        self.lock = threading.Lock()
        self.connected = {}
        self.ports = {}  # server id -> (login port, game port)

    def load(self, name):
        with open(os.path.join(self.data, name), encoding="utf-8") as f:
            return json.load(f)

    def listeners(self):
        for sid, entry in enumerate(self.load("servers.json")):
            if not entry.get("listen"):
                continue
            pair = []
            for _ in range(2):
                tcp = socketserver.ThreadingTCPServer(("127.0.0.1", 0), Echo)
                tcp.daemon_threads = True
                tcp.owner, tcp.server_id = self, sid
                threading.Thread(target=tcp.serve_forever, daemon=True).start()
                pair.append(tcp.server_address[1])
            self.ports[sid] = tuple(pair)

    def servers(self):
        out = []
        for sid, entry in enumerate(self.load("servers.json")):
            item = dict(entry)
            if item.pop("listen", False) and sid in self.ports:
                item["host"] = "127.0.0.1"
                item["loginPort"], item["gamePort"] = self.ports[sid]
                with self.lock:
                    item["online"] = self.connected.get(sid, 0)
            out.append(item)
        return {"success": True, "servers": out}

    def login(self, body):
        try:
            req = json.loads(body or b"{}")
        except ValueError:
            return {"success": False, "error": "คำขอไม่ถูกต้อง"}
        user, password = str(req.get("username", "")), str(req.get("password", ""))
        for account in self.load("accounts.json"):
            if account["username"].lower() == user.lower() and account["password"] == password:
                if req.get("serverId") not in [s.get("id") for s in self.load("servers.json")]:
                    return {"success": False, "error": "ไม่พบเซิร์ฟเวอร์"}
                now = str(int(time.time()))
                sign = hashlib.md5(f"{account['userId']}{now}{req.get('serverId')}{SECRET}".encode()).hexdigest()
                return {"success": True, "userId": account["userId"], "userName": account["username"], "sign": sign, "time": now}
        return {"success": False, "error": "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"}

    def version(self, host):
        info = self.load("app_version.json")
        path = os.path.join(self.data, info.pop("apkFile"))
        with open(path, "rb") as f:
            apk = f.read()
        info.update(success=True, apkUrl=f"http://{host}/downloads/{os.path.basename(path)}",
                    apkSize=len(apk), apkSha256=hashlib.sha256(apk).hexdigest())
        return info


def handler(stub):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def send(self, status, body, kind):
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def json(self, value):
            self.send(200, json.dumps(value, ensure_ascii=False).encode(), "application/json; charset=utf-8")

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if urllib.parse.urlsplit(self.path).path == "/api/login.php":
                self.json(stub.login(body))
            else:
                self.send(404, b"not found", "text/plain")

        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            if url.path == "/api/servers.php":
                return self.json(stub.servers())
            if url.path == "/office/api/launcher_announcements.php":
                return self.json({"success": True, "announcements": stub.load("announcements.json")})
            if url.path == "/office/api/app_version.php":
                return self.json(stub.version(self.headers.get("Host")))
            if url.path.startswith("/downloads/"):
                root, name = stub.data, url.path[len("/downloads/"):]
            else:
                root, name = stub.web, url.path.lstrip("/")
            path = os.path.realpath(os.path.join(root, urllib.parse.unquote(name)))
            if not path.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(path):
                return self.send(404, b"not found", "text/plain")
            with open(path, "rb") as f:
                kind = "text/html" if path.endswith(".html") else "text/javascript" if path.endswith(".js") else "application/octet-stream"
                self.send(200, f.read(), kind)

        def log_message(self, *args):
            pass

    return Handler


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--data", default=os.path.join(HERE, "data"))
    p.add_argument("--web", default=os.path.join(HERE, "web"))
    a = p.parse_args()
    stub = Stub(a.data, a.web)
    stub.listeners()
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), handler(stub))
    print(f"listening on {httpd.server_address[1]}", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
