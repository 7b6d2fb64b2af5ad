# Makes the binary and generated data files of the web stand-in (stubs/webstub): the map images and
# the avatar (plain solid PNG and JPEG files, with Pillow), the height grid, and the TLS key
# that the stand-in shows for tunnelled https (keytool). Run from this folder:
# /usr/bin/python3 make_data.py (Debian's python3-pil)
import json, math, os, subprocess
from PIL import Image

def png(path, w, h, rgb):
    Image.new("RGB", (w, h), rgb).save(path, quality=80)

images = {"1001-600.png": (600, 450, (250, 240, 200)), "1001-1200.png": (1200, 900, (250, 240, 200)),
          "1001-2400.png": (2400, 1800, (250, 240, 200)), "1002-800.jpeg": (800, 600, (200, 230, 200)),
          "1002-1600.jpeg": (1600, 1200, (200, 230, 200)), "1003-1024.png": (1024, 768, (255, 220, 150)),
          "1004-640.png": (640, 480, (220, 220, 255)), "1005-1100.png": (1100, 800, (240, 200, 200)),
          "2001-500.png": (500, 400, (255, 255, 255))}
for name, (w, h, rgb) in images.items():
    png("omaps/images/" + name, w, h, rgb)
png("strava/avatar-4711.png", 62, 62, (252, 76, 2))
png("strava/avatar-4712.png", 62, 62, (40, 120, 200))

# Heights in metres on a 0.005 degree grid, rows from south to north, columns from west to east:
# a hill of 80 m over a plain at 20 m that rises eastwards.
rows, cols, south, west, step = 9, 13, 59.27, 18.12, 0.005
heights = [[round(20 + 2.5 * c + 60 * math.exp(-((r - 4) ** 2 + (c - 7) ** 2) / 6.0), 1) for c in range(cols)]
           for r in range(rows)]
with open("elevation/grid.json", "w") as f:
    f.write('{"keys": ["YOUR_API_KEY"], "south": %s, "west": %s, "step": %s,\n "heights": [\n' % (south, west, step))
    f.write(",\n".join("  " + json.dumps(r) for r in heights) + "]}\n")

if not os.path.exists("tls/webstub.p12"):
    subprocess.check_call(["keytool", "-genkeypair", "-keystore", "tls/webstub.p12", "-storetype", "PKCS12",
                           "-storepass", "webstub", "-alias", "webstub", "-keyalg", "RSA", "-keysize", "2048",
                           "-validity", "36500", "-dname", "CN=webstub",
                           "-ext", "SAN=dns:www.strava.com,dns:api.omaps.net,dns:ip-api.com,dns:maps.googleapis.com"])
