#!/usr/bin/env python3
"""Stand-in for the update server at AppUpdater's fixed host apps.example, a server that can't be had.

Makes a release in a folder (default target/update-server): a package archive of com.galvomex.vais
with a higher versionCode, made by aapt from the project's manifest (its resource references
dropped: it holds no resources), unsigned; the release manifest VAIS-android-version.json with the
archive's sha256 and size; a self-signed certificate for apps.example and trust.p12 (password
changeit), the JVM's trust store in the tests. Then serves the folder over HTTPS on port 443 of this machine (run it as root);
stubs/hosts points apps.example here.
Usage: python3 stubs/update_server.py [versionCode] [folder]
"""
import functools
import hashlib
import http.server
import json
import os
import re
import ssl
import subprocess
import sys

version = int(sys.argv[1]) if len(sys.argv) > 1 else 2
folder = sys.argv[2] if len(sys.argv) > 2 else "target/update-server"
os.makedirs(folder, exist_ok=True)
with open("src/main/AndroidManifest.xml") as f:
    manifest = f.read()
manifest = re.sub(r'<meta-data[^>]*="@[^"]*"[^>]*/>', "", manifest)
manifest = re.sub(r'\s+android:\w+="@[^"]*"', "", manifest)
manifest = re.sub(r'android:versionCode="\d+"', 'android:versionCode="%d"' % version, manifest)
manifest = re.sub(r'android:versionName="[^"]*"', 'android:versionName="%d.0"' % version, manifest)
with open(os.path.join(folder, "AndroidManifest.xml"), "w") as f:
    f.write(manifest)
apk = os.path.join(folder, "VAIS-%d.apk" % version)
subprocess.run(["aapt", "package", "-f", "-M", os.path.join(folder, "AndroidManifest.xml"),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk], check=True)
with open(apk, "rb") as f:
    data = f.read()
release = {"versionCode": version, "versionName": "%d.0" % version,
           "apkUrl": "https://apps.example/VAIS-%d.apk" % version,
           "sha256": hashlib.sha256(data).hexdigest(), "sizeBytes": len(data),
           "notes": "Bản thử của máy chủ cập nhật giả lập.", "minVersionCode": 0}
with open(os.path.join(folder, "VAIS-android-version.json"), "w") as f:
    json.dump(release, f)

cert, key, trust = (os.path.join(folder, name) for name in ("cert.pem", "key.pem", "trust.p12"))
if not os.path.exists(trust):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=apps.example", "-addext", "subjectAltName=DNS:apps.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "apps.example", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
server = http.server.ThreadingHTTPServer(("localhost", 443), handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
