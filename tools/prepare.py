#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Unpacks every AAR that dependency:copy-dependencies put in target/aars: its classes (classes.jar and libs/*.jar)
into target/classes, its res/ for aapt; in the one pre-AndroidX library here (uCrop 2.2.0) it maps the
support-library types named in its class files and layouts to their AndroidX classes, as Jetifier does in Android's
build. Then Debian's aapt makes R for the app and each library package and the resource APK that Robolectric loads,
and the test config that points Robolectric at the app.
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile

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

# The AARs built against the support library (AndroidX ones name some of its binder and media names on purpose), the
# support-library types they name and the AndroidX classes of those.
PRE_ANDROIDX = ("ucrop-",)
SUPPORT = {"android/support/annotation/" + n: "androidx/annotation/" + n
           for n in ("ColorInt", "FloatRange", "IdRes", "IntRange", "NonNull", "Nullable")}
SUPPORT.update({
    "android/support/v4/app/Fragment": "androidx/fragment/app/Fragment",
    "android/support/v4/content/ContextCompat": "androidx/core/content/ContextCompat",
    "android/support/v7/app/ActionBar": "androidx/appcompat/app/ActionBar",
    "android/support/v7/app/AppCompatActivity": "androidx/appcompat/app/AppCompatActivity",
    "android/support/v7/widget/Toolbar": "androidx/appcompat/widget/Toolbar",
})
# Bytes each constant pool entry other than Utf8 takes, by tag; Long (5) and Double (6) also take two slots.
CP_SIZES = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}


def jetify(text):
    """Maps each support-library type named in text (by / or . between its parts) to its AndroidX class."""
    def mapped(m):
        sep = m.group(1).decode()
        name = m.group(0).decode().replace(sep, "/")
        if name not in SUPPORT:
            sys.exit("prepare.py: no AndroidX class for " + name)
        return SUPPORT[name].replace("/", sep).encode()
    return re.sub(rb"android([/.])support(?:\1\w+)+", mapped, text)


def jetify_class(data):
    """Rewrites the CONSTANT_Utf8 entries (names, descriptors, signatures) of a class file's constant pool."""
    if b"android/support/" not in data:
        return data
    count = struct.unpack(">H", data[8:10])[0]
    out, pos, i = [data[:10]], 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = jetify(data[pos + 3:pos + 3 + n])
            out.append(struct.pack(">BH", 1, len(text)) + text)
            pos += 3 + n
        else:
            out.append(data[pos:pos + CP_SIZES[tag]])
            pos += CP_SIZES[tag]
            i += tag in (5, 6)
        i += 1
    out.append(data[pos:])
    return b"".join(out)


def unpack_jar(data, jetified):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jetify_class(jar.read(name)) if jetified and name.endswith(".class") else jar.read(name))


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    base = os.path.basename(aar)[:-4]
    jetified = base.startswith(PRE_ANDROIDX)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.read(name), jetified)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            out = os.path.join(res_root, base)
            for name in res:
                path = os.path.join(out, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(jetify(z.read(name)) if jetified and name.endswith(".xml") else z.read(name))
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
