#!/usr/bin/env python3
"""Stand-in for the R tools server (the real one cannot be had): a small HTTP server, Python 3
standard library only, that hands each analysis to R (Rscript).

Start: python3 stubs/rtools-server/server.py [--host 127.0.0.1] [--port 8642] [--work DIR]
(the client's setting rtools_server_url must point here).

Contract, the same for every action:
  POST /do_<action>  multipart/form-data: text fields are the arguments, file fields the inputs.
    1. A job folder WORK/<id>/ is made, with in/ (the posted files, in/<field>/<their file name>)
       and out/ (empty), and WORK/<id>/args.json:
         {"action": "<action>", "args": {field: text}, "files": {field: absolute path},
          "out": absolute path of out/, "url": "<this server's base URL>/jobs/<id>"}
    2. r/do_<action>.R runs as: Rscript r/do_<action>.R WORK/<id>/args.json   (cwd = out/).
       r/common.R (source it with source(file.path(Sys.getenv("RTOOLS_R"), "common.R")))
       reads args.json and the input tables. The script writes its results into out/.
    3. R exits 0: out/ is zipped (its folders kept; out/.answer left out) to WORK/<id>/out.zip and
       that zip is the answer; but when the script wrote out/.answer, that file's text is the
       answer instead (Venn: a page naming <url>/out.zip and its page under /jobs/<id>/).
       R fails (exit status not 0, e.g. stop("message")): the answer is the text
       "false;<R's error message>".
    An action without its script answers "false;Unknown action: <action>".
  GET /jobs/<id>/<path>   a file of a job folder (e.g. /jobs/<id>/out.zip, /jobs/<id>/out/...)
  GET /<path>             a file under static/ (e.g. /images/venn2.png, /suplementos/...);
                          /js/jquery.min.js and /js/bootstrap.min.js are Debian's libjs-jquery and
                          libjs-bootstrap copies.
A new action needs only its r/do_<action>.R.
"""
import argparse
import email.parser
import email.policy
import itertools
import json
import os
import re
import subprocess
import tempfile
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
R_DIR = os.path.join(HERE, "r")
STATIC_DIR = os.path.join(HERE, "static")
SYSTEM_FILES = {
    "/js/jquery.min.js": "/usr/share/javascript/jquery/jquery.min.js",
    "/js/bootstrap.min.js": "/usr/share/javascript/bootstrap/js/bootstrap.min.js",
}
WORK = None
_ids = itertools.count(1)
_lock = threading.Lock()


def r_error(stderr):
    """R's error message: the stderr from the first 'Error' line, without 'Execution halted'."""
    lines = [l for l in stderr.splitlines() if l.strip() != "Execution halted" and not l.startswith("Calls:")]
    for i, line in enumerate(lines):
        if line.startswith("Error"):
            text = "\n".join(lines[i:])
            return re.sub(r"^Error[^:]*: *", "", text, count=1).strip()
    return "\n".join(lines[-20:]).strip() or "R failed"


def zip_folder(folder, target):
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as z:
        for root, _dirs, files in os.walk(folder):
            for name in sorted(files):
                if name == ".answer" and root == folder:
                    continue
                path = os.path.join(root, name)
                z.write(path, os.path.relpath(path, folder))


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="text/plain; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.startswith("/jobs/"):
            base, rel = WORK, path[len("/jobs/"):]
        else:
            base, rel = STATIC_DIR, path.lstrip("/")
        target = SYSTEM_FILES.get(path) or os.path.realpath(os.path.join(base, rel))
        if path not in SYSTEM_FILES and not target.startswith(os.path.realpath(base) + os.sep):
            return self.answer(404, b"not found")
        if not os.path.isfile(target):
            return self.answer(404, b"not found")
        with open(target, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream")

    def do_POST(self):
        m = re.fullmatch(r"/do_([A-Za-z0-9_]+)", self.path.split("?")[0])
        if not m:
            return self.answer(404, b"not found")
        action = m.group(1)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))) if "Content-Length" in self.headers \
            else self.read_chunked()
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
        with _lock:
            job = "%d-%d" % (os.getpid(), next(_ids))
        job_dir = os.path.join(WORK, job)
        out_dir = os.path.join(job_dir, "out")
        os.makedirs(out_dir)
        args, files = {}, {}
        for part in (msg.iter_parts() if msg.is_multipart() else []):
            name = part.get_param("name", header="content-disposition")
            filename = part.get_filename()
            data = part.get_payload(decode=True) or b""
            if filename is not None:
                folder = os.path.join(job_dir, "in", name)
                os.makedirs(folder, exist_ok=True)
                path = os.path.join(folder, os.path.basename(filename) or name)
                with open(path, "wb") as f:
                    f.write(data)
                files[name] = path
            else:
                args[name] = data.decode("utf-8")
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        spec = {"action": action, "args": args, "files": files, "out": out_dir,
                "url": "http://%s/jobs/%s" % (host, job)}
        spec_path = os.path.join(job_dir, "args.json")
        with open(spec_path, "w") as f:
            json.dump(spec, f, indent=1)
        script = os.path.join(R_DIR, "do_%s.R" % action)
        if not os.path.isfile(script):
            return self.answer(200, ("false;Unknown action: %s" % action).encode())
        env = dict(os.environ, RTOOLS_R=R_DIR)
        run = subprocess.run(["Rscript", "--vanilla", script, spec_path], cwd=out_dir, env=env,
                             capture_output=True, text=True)
        with open(os.path.join(job_dir, "R.log"), "w") as f:
            f.write(run.stdout + run.stderr)
        if run.returncode != 0:
            return self.answer(200, ("false;" + r_error(run.stderr)).encode())
        zip_path = os.path.join(job_dir, "out.zip")
        zip_folder(out_dir, zip_path)
        special = os.path.join(out_dir, ".answer")
        with open(special if os.path.isfile(special) else zip_path, "rb") as f:
            self.answer(200, f.read(), "text/html; charset=utf-8" if f.name == special else "application/zip")

    def read_chunked(self):
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                self.rfile.readline()
                return data
            data += self.rfile.read(size)
            self.rfile.readline()


def main():
    global WORK
    parser = argparse.ArgumentParser(description="R tools server stand-in")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8642)
    parser.add_argument("--work", default=os.path.join(tempfile.gettempdir(), "rtools-server"))
    opts = parser.parse_args()
    WORK = os.path.realpath(opts.work)
    os.makedirs(WORK, exist_ok=True)
    server = ThreadingHTTPServer((opts.host, opts.port), Handler)
    print("R tools server stand-in on http://%s:%d, jobs in %s" % (opts.host, opts.port, WORK), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
