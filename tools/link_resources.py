#!/usr/bin/env python3
"""Links the app's resources with the AARs' resources through Debian's aapt 1, and puts AAR classes on the class paths.

Usage: link_resources.py <project dir> <build dir> <framework-res.apk>
- Unpacks each AAR copied by the dependency plugin (build/aars/compile, build/aars/test).
- Edits the unpacked library resources that aapt 1 (API 29 framework) cannot read.
- Runs aapt package: the app's R (constant ids) under build/generated-sources/r, build/resources.ap_.
- Writes an R class with non-constant ids for each library package, holding that library's own R.txt symbols.
- Unzips each AAR's classes.jar and libs/*.jar into build/classes (test AARs into build/test-classes).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

project, build, framework = sys.argv[1:4]
unpacked = os.path.join(build, "aar-unpacked")
gen = os.path.join(build, "generated-sources", "r")
symbols = os.path.join(build, "r-symbols")


def unpack(aar, dest):
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)


def patch_res(res):
    for d in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)", os.path.basename(d))
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
        if "/values" in f:
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'<attr ([^>]*name="android:[^"]+"[^>]*)>',
                         lambda m: "<attr %s>" % re.sub(r'\s*format="[^"]*"', "", m.group(1)), new)
            new = new.replace('<attr name="android:lStar"', '<attr name="android_lStar" format="float"')
        if "/layout" in f:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def read_symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_library_r(package, lib_symbols, app_symbols):
    lines = ["package %s;" % package, "", "public final class R {"]
    types = {}
    for (rtype, name) in lib_symbols:
        types.setdefault(rtype, []).append(name)
    for rtype in sorted(types):
        lines.append("  public static final class %s {" % rtype)
        for name in sorted(types[rtype]):
            if (rtype, name) not in app_symbols:
                continue
            jtype, value = app_symbols[(rtype, name)]
            if jtype == "int[]":
                lines.append("    public static int[] %s = %s;" % (name, value))
            else:
                lines.append("    public static int %s = %s;" % (name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def extract_classes(lib_dir, classes_dir):
    jars = [os.path.join(lib_dir, "classes.jar")] + glob.glob(os.path.join(lib_dir, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if member.endswith(".class") and not member.startswith("META-INF/"):
                        z.extract(member, classes_dir)


libraries = []
compile_aars = [os.path.basename(a) for a in glob.glob(os.path.join(build, "aars", "compile", "*.aar"))]
for scope, classes in (("compile", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(build, "aars", scope, "*.aar"))):
        if scope == "test" and os.path.basename(aar) in compile_aars:
            continue
        dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
        unpack(aar, dest)
        if os.path.isdir(os.path.join(dest, "res")):
            patch_res(os.path.join(dest, "res"))
        extract_classes(dest, os.path.join(build, classes))
        libraries.append(dest)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(symbols, exist_ok=True)
# The API-29 framework that aapt links against has no "health" foreground service type: aapt gets a copy without it.
manifest = os.path.join(build, "aapt-manifest", "AndroidManifest.xml")
os.makedirs(os.path.dirname(manifest), exist_ok=True)
with open(os.path.join(project, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
    open(manifest, "w", encoding="utf-8").write(re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", f.read()))
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-I", framework, "-J", gen, "-F", os.path.join(build, "resources.ap_"),
           "--output-text-symbols", symbols, "-S", os.path.join(project, "src", "main", "res")]
for lib in libraries:
    if os.path.isdir(os.path.join(lib, "res")):
        command += ["-S", os.path.join(lib, "res")]
assets = os.path.join(project, "src", "main", "assets")
if os.path.isdir(assets):
    command += ["-A", assets]
if subprocess.run(command).returncode != 0:
    sys.exit("aapt failed")

app_symbols = read_symbols(os.path.join(symbols, "R.txt"))
for lib in libraries:
    rtxt = os.path.join(lib, "R.txt")
    manifest = os.path.join(lib, "AndroidManifest.xml")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    if package != "jp.co.lorretix.umkapp":
        write_library_r(package, read_symbols(rtxt), app_symbols)
