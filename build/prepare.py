"""Prepares what the Android Gradle plugin would: AAR classes on the class path, R classes and the
resources apk. Run by exec-maven-plugin after copy-dependencies put the AARs in target/aar/files."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(WORK, "test-classes")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.renledor"
# AARs that only the tests use: their classes stay off the app's class path.
TEST_ONLY = ("monitor-",)


def unpack(aar, dest):
    """Extracts an AAR, and its classes.jar and libs/*.jar into the class folder."""
    out = os.path.join(WORK, "x", os.path.basename(aar)[:-4])
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest)
    return out


def too_new(folder):
    match = re.search(r"-v(\d+)$", folder)
    return match is not None and int(match.group(1)) >= 30


def rewrite(text, macros, fractions, layout):
    """The rewrites Debian's aapt (API 29) needs before it accepts newer library resources."""
    text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")', r"\1\2", text)
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen name="([^"]*)">(-?[\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    text = re.sub(r"@dimen/([\w.]+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = text.replace("android:lStar", "android_lStar")
    text = re.sub(r"\s*<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    for _ in range(5):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(src, dest, macros, fractions):
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if name.endswith(".xml"):
                with open(path, encoding="utf-8") as f:
                    text = rewrite(f.read(), macros, fractions, folder.startswith("layout"))
                with open(os.path.join(dest, folder, name), "w", encoding="utf-8") as f:
                    f.write(text)
            else:
                shutil.copy(path, os.path.join(dest, folder, name))


def read_symbols(path):
    """R.txt lines keyed by (type, name)."""
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols, gen):
    """An R class for a library package, holding its own symbols with the app's values."""
    by_type = {}
    for key in names:
        if key in symbols:
            by_type.setdefault(key[0], []).append(key)
    lines = ["package %s;" % package, "public final class R {"]
    for kind in sorted(by_type):
        lines.append("  public static final class %s {" % kind)
        for key in sorted(by_type[kind]):
            java_type, value = symbols[key]
            if java_type == "int[]":
                value = "new int[]" + value
            lines.append("    public static final %s %s = %s;" % (java_type, key[1], value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(WORK, "files", "*.aar"))):
        test_only = os.path.basename(aar).startswith(TEST_ONLY)
        out = unpack(aar, TEST_CLASSES if test_only else CLASSES)
        if not test_only:
            libraries.append(out)

    macros = {}
    fractions = set()
    for lib in libraries:
        for values in glob.glob(os.path.join(lib, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', text))
            fractions.update(re.findall(r'<dimen name="([^"]*)">-?[\d.]+%</dimen>', text))

    res_dirs = [APP_RES]
    packages = []
    shutil.rmtree(os.path.join(WORK, "res"), ignore_errors=True)
    for lib in libraries:
        name = os.path.basename(lib)
        with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]*)"', f.read()).group(1)
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            dest = os.path.join(WORK, "res", name)
            copy_res(os.path.join(lib, "res"), dest, macros, fractions)
            res_dirs.append(dest)
        if os.path.exists(os.path.join(lib, "R.txt")) and package != APP_PACKAGE:
            packages.append((package, os.path.join(lib, "R.txt")))

    gen = os.path.join(WORK, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", WORK,
               "-F", os.path.join(WORK, "resources.ap_")]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    symbols = read_symbols(os.path.join(WORK, "R.txt"))
    own = {}
    for package, r_txt in packages:
        own.setdefault(package, set()).update(read_symbols(r_txt))
    for package, names in own.items():
        write_r(package, names, symbols, gen)
    sources = glob.glob(os.path.join(gen, "**", "*.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES] + sources, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(WORK, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    sys.exit(main())
