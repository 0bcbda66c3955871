#!/usr/bin/env python3
"""Stand-in for the conversion server, on 127.0.0.1 (port from the first argument, 8765 by default).

POST /api/app/transcoding/<type> with multipart parts named "file" converts them with Debian's tools:
jpg_to_pdf (img2pdf, the JPEGs into one PDF), pdf_to_jpg (pdftoppm, the pages as JPEGs in a .zip),
pdf_to_txt (pdftotext). It answers 200 {"data": {"download_url": ...}}, and GET of that url sends the
result. The app names every part "<index>.pdf", so the type in the url decides, not the part names.
An unknown type gets 404, a failed conversion 500.
"""
import email.parser
import email.policy
import json
import os
import subprocess
import sys
import tempfile
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OUT = tempfile.mkdtemp(prefix="transcode-")


def jpg_to_pdf(inputs, work):
    out = os.path.join(work, "result.pdf")
    subprocess.run(["img2pdf", *inputs, "-o", out], check=True)
    return out


def pdf_to_jpg(inputs, work):
    subprocess.run(["pdftoppm", "-jpeg", "-r", "72", inputs[0], os.path.join(work, "page")], check=True)
    out = os.path.join(work, "result.zip")
    with zipfile.ZipFile(out, "w") as archive:
        for name in sorted(n for n in os.listdir(work) if n.endswith(".jpg")):
            archive.write(os.path.join(work, name), name)
    return out


def pdf_to_txt(inputs, work):
    out = os.path.join(work, "result.txt")
    subprocess.run(["pdftotext", "-enc", "UTF-8", inputs[0], out], check=True)
    return out


CONVERSIONS = {"jpg_to_pdf": jpg_to_pdf, "pdf_to_jpg": pdf_to_jpg, "pdf_to_txt": pdf_to_txt}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        convert = CONVERSIONS.get(self.path.rstrip("/").rsplit("/", 1)[-1])
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.path.startswith("/api/app/transcoding/") or convert is None:
            return self.answer(404, b'{"message": "unknown type"}')
        head = b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n"
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        work = os.path.join(OUT, uuid.uuid4().hex)
        os.makedirs(work)
        inputs = []
        for part in message.iter_parts():
            if part.get_param("name", header="content-disposition") == "file":
                path = os.path.join(work, "input-%d" % len(inputs))
                with open(path, "wb") as f:
                    f.write(part.get_payload(decode=True))
                inputs.append(path)
        try:
            result = convert(inputs, work)
        except (subprocess.CalledProcessError, IndexError) as e:
            return self.answer(500, json.dumps({"message": str(e)}).encode())
        url = "http://%s/files/%s" % (self.headers["Host"], os.path.relpath(result, OUT))
        self.answer(200, json.dumps({"data": {"download_url": url}}).encode())

    def do_GET(self):
        path = os.path.realpath(os.path.join(OUT, self.path[len("/files/"):]))
        if not self.path.startswith("/files/") or not path.startswith(OUT + os.sep) or not os.path.isfile(path):
            return self.answer(404, b"")
        with open(path, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("transcode server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
