#!/usr/bin/env python3
"""Stand-in for the cloud clipboard server, which can't be had here.

A small working replacement for trying the library on this machine: it serves the paths of
src/main/res/values/strings.xml on cc_host's port, JSON in and out. Accounts come from the
command line; clips, tokens and push registrations live in memory.

    python3 stubs/cloudclipboard_server.py --user EMAIL:PASSWORD [--user ...] [--port N]
"""
import argparse
import json
import secrets
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

STRINGS = Path(__file__).resolve().parent.parent / "src/main/res/values/strings.xml"
R = {e.get("name"): e.text for e in ET.parse(STRINGS).getroot()}

accounts = {}       # email -> password
tokens = {}         # token -> email
clips = {}          # email -> that account's clips, oldest first
registrations = {}  # (email, device_uuid) -> push registration
lock = threading.Lock()
last_id = 0


def signin(email, body):
	if body.get("email") not in accounts or accounts[body["email"]] != body.get("password"):
		return 401, {"success": False}
	token = secrets.token_hex(16)
	tokens[token] = body["email"]
	return 200, {"success": True, "token": token}


def set_clip(email, body):
	global last_id
	last_id += 1
	item = {"id": last_id}
	for key in ("text", "device", "device_uuid", "device_type"):
		item[key] = body.get(key)
	clips.setdefault(email, []).append(item)
	return 200, {"success": True, "item": item}


def get_clips(email, body):
	return 200, {"success": True, "items": clips.get(email, [])[::-1]}


def get_latest(email, body):
	items = clips.get(email, [])
	return 200, {"success": True, "item": items[-1] if items else None}


def delete_clip(email, body):
	items = clips.get(email, [])
	for item in items:
		if item["id"] == body.get("id"):
			items.remove(item)
			return 200, {"success": True}
	return 404, {"success": False}


def set_push_token(email, body):
	registrations[(email, body.get("device_uuid"))] = {
		"registration_id": body.get("registration_id"), "os": body.get("os")}
	return 200, {"success": True}


ROUTES = {
	R["cc_url_signin"]: ("POST", signin),
	R["cc_url_set"]: ("POST", set_clip),
	R["cc_url_get"]: ("GET", get_clips),
	R["cc_url_get_latest"]: ("GET", get_latest),
	R["cc_url_delete"]: ("POST", delete_clip),
	R["cc_url_set_firebasetoken"]: ("POST", set_push_token),
}


class Handler(BaseHTTPRequestHandler):

	def do_GET(self):
		self.call()

	def do_POST(self):
		self.call()

	def call(self):
		method, action = ROUTES.get(urlsplit(self.path).path.lstrip("/"), (None, None))
		if action is None or method != self.command:
			return self.reply(404 if action is None else 405, {"success": False})
		try:
			body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
		except ValueError:
			return self.reply(400, {"success": False})
		with lock:
			email = None
			if action is not signin:
				auth = self.headers.get("Authorization") or ""
				email = tokens.get(auth[len("Token "):]) if auth.startswith("Token ") else None
				if email is None:
					return self.reply(401, {"success": False})
			status, reply = action(email, body)
		self.reply(status, reply)

	def reply(self, status, body):
		data = json.dumps(body).encode()
		self.send_response(status)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	parser = argparse.ArgumentParser(description="Stand-in for the cloud clipboard server.")
	parser.add_argument("--user", action="append", default=[], metavar="EMAIL:PASSWORD",
			help="an account that may sign in (repeatable)")
	parser.add_argument("--port", type=int, default=urlsplit(R["cc_host"]).port)
	args = parser.parse_args()
	for user in args.user:
		email, _, password = user.partition(":")
		accounts[email] = password
	server = ThreadingHTTPServer(("localhost", args.port), Handler)
	print("cloud clipboard stand-in on http://localhost:%d/" % args.port, flush=True)
	server.serve_forever()
