#!/usr/bin/env python3
"""The Android part of the Maven build, which has no Android Gradle plugin.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
target/classes), links the app's and the libraries' resources with aapt 1 into target/resources.ap_,
compiles the app's R and each library's R (final ids from the app's R.txt) into target/classes, and
writes com/android/tools/test_config.properties, where Robolectric finds the resource apk. The
classes of the AARs that only the tests use (in target/test-aars) go into target/test-classes.

Usage: android_resources.py <project dir> <target dir>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aar")
lib_res_root = os.path.join(target, "aar-res")
r_src = os.path.join(target, "r-src")
r_txt = os.path.join(target, "r-txt")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")
for folder in (unpacked, lib_res_root, r_src, r_txt):
    shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(folder)
os.makedirs(classes, exist_ok=True)

# 1. Unpack each AAR; its classes.jar and libs/*.jar go into target/classes.
libs = []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(folder, "AndroidManifest.xml")).read()).group(1)
    libs.append((name, folder, package))

# The AARs that only the tests use (Robolectric's androidx.test) give their classes to the tests.
test_classes = os.path.join(target, "test-classes")
for aar in glob.glob(os.path.join(target, "test-aars", "*.aar")):
    if not os.path.exists(os.path.join(target, "aars", os.path.basename(aar))):
        with zipfile.ZipFile(aar) as z, zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))) as jar:
            jar.extractall(test_classes, [n for n in jar.namelist() if not n.startswith("META-INF/MANIFEST")])

# 2. Copy the libraries' resources in a form aapt 1 reads: material's macros expanded, <id> as
# <item type="id">, no format on android: attrs, percent dimens as items, forward ids declared.
macros = {}
for _, folder, _ in libs:
    for values in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(values).read(), re.S):
            macros[name] = value.strip()


def expand(text):
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    return text


def rewrite_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    text = re.sub(r"<id (name=\"[^\"]+\")\s*>(.*?)</id>", r'<item type="id" \1>\2</item>', text, flags=re.S)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    return re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" \1>\2</item>', text)


lib_res = []
for name, folder, _ in libs:
    res = os.path.join(folder, "res")
    if not os.path.isdir(res):
        continue
    copy = os.path.join(lib_res_root, name)
    shutil.copytree(res, copy)
    for xml in glob.glob(os.path.join(copy, "*", "*.xml")):
        text = expand(open(xml, encoding="utf-8").read())
        if os.path.basename(os.path.dirname(xml)).startswith("values"):
            text = rewrite_values(text)
        else:
            text = text.replace('"@id/', '"@+id/')
        open(xml, "w", encoding="utf-8").write(text)
    lib_res.append(copy)
# The app comes first and material before the libraries it builds on: an earlier -S wins.
lib_res.sort(key=lambda path: (not os.path.basename(path).startswith("material"), path))

# 3. aapt 1 links against the framework resources of an SDK that it can read.
framework = os.path.join(target, "framework", "android.apk")
with zipfile.ZipFile(os.path.join(target, "framework", "framework.jar")) as jar, \
        zipfile.ZipFile(framework, "w") as apk:
    for entry in ("AndroidManifest.xml", "resources.arsc"):
        apk.writestr(entry, jar.read(entry))

apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework, "-J", r_src, "-F", apk,
           "--output-text-symbols", r_txt, "-S", app_res]
for res in lib_res:
    command += ["-S", res]
subprocess.run(command, check=True)

# 4. Each library's R holds its own names with the final ids that the app's R.txt gives.
symbols = {}
for line in open(os.path.join(r_txt, "R.txt")):
    kind, type_, name, value = line.rstrip("\n").split(" ", 3)
    symbols[(type_, name)] = (kind, value)
packages = {}
for name, folder, package in libs:
    txt = os.path.join(folder, "R.txt")
    if package == "voiceapp.toonify" or not os.path.exists(txt):
        continue
    for line in open(txt):
        _, type_, name, _ = line.rstrip("\n").split(" ", 3)
        if (type_, name) in symbols:
            packages.setdefault(package, {}).setdefault(type_, {})[name] = symbols[(type_, name)]
sources = glob.glob(os.path.join(r_src, "**", "R.java"), recursive=True)
for package, types in packages.items():
    lines = ["package %s;" % package, "public final class R {"]
    for type_, entries in sorted(types.items()):
        lines.append("  public static final class %s {" % type_)
        for name, (kind, value) in sorted(entries.items()):
            lines.append("    public static final %s %s = %s;" % (kind, name, "new int[] " + value if kind == "int[]" else value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(r_src, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(lines) + "\n")
    sources.append(path)
subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + sources, check=True)

# 5. Where Robolectric finds the manifest and the resources.
config = os.path.join(classes, "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=voiceapp.toonify\n"
              % (manifest, apk))
