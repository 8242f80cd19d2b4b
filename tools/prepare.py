#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Unpacks every AAR that dependency:copy-dependencies put in target/aars: its classes (classes.jar and libs/*.jar)
into target/classes, its res/ for aapt. Then Debian's aapt makes R for the app and each library package and the
resource APK that Robolectric loads, and the test config that points Robolectric at the app.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
framework = sys.argv[2] if len(sys.argv) > 2 else "/usr/share/android-framework-res/framework-res.apk"
target = os.path.abspath(sys.argv[3] if len(sys.argv) > 3 else os.path.join(root, "target"))
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)
shutil.rmtree(res_root, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    base = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.read(name))
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            out = os.path.join(res_root, base)
            for name in res:
                path = os.path.join(out, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(z.read(name))
            res_dirs.append(os.path.join(out, "res"))
            packages.append(package)

manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
assets = os.path.join(root, "src", "main", "assets")
apk = os.path.join(target, "bbwoo.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", os.path.join(root, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-A", assets, "-I", framework, "--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
            "android_custom_package=com.galdenix.bbwoo\n" % (manifest, apk, assets))
