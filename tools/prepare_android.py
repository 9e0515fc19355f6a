#!/usr/bin/env python3
"""Build step run by the pom (generate-sources): puts the AARs on the class paths and compiles the
resources with Debian's aapt, the part of an Android build that Gradle would do.

  prepare_android.py <project dir> <target dir>

- each AAR in target/aar/{main,test} is unpacked in its own folder; its classes.jar and libs/*.jar go
  into target/classes (main) or target/test-classes (test);
- library res that aapt v1 cannot read is rewritten (aapt2's <id/>, core's android:lStar attr);
- aapt packages the manifest (plus src/test/AndroidManifest.xml's activities, for Robolectric),
  src/main/res, every library's res and src/main/assets into target/android/resources.ap_ and writes
  the library R classes to target/generated-sources/aapt;
- target/test-classes/com/android/tools/test_config.properties tells Robolectric where they are.
"""
import os, re, shutil, subprocess, sys, zipfile

proj, target = sys.argv[1], sys.argv[2]
android = os.path.join(target, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(kind, classes):
    res_dirs, packages = [], []
    src = os.path.join(target, "aar", kind)
    if not os.path.isdir(src):
        return res_dirs, packages
    for name in sorted(os.listdir(src)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(android, kind, name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.isfile(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m:
                packages.append(m.group(1))
    return res_dirs, packages


def fix_res(res):
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def merged_manifest():
    """The main manifest, with the activities that src/test/AndroidManifest.xml declares for tests."""
    text = open(os.path.join(proj, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    test = os.path.join(proj, "src/test/AndroidManifest.xml")
    if os.path.isfile(test):
        extra = re.search(r"<application[^>]*>(.*)</application>", open(test, encoding="utf-8").read(), re.S)
        if extra:
            text = text.replace("</application>", extra.group(1) + "</application>")
    out = os.path.join(android, "AndroidManifest.xml")
    open(out, "w", encoding="utf-8").write(text)
    return out


os.makedirs(android, exist_ok=True)
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
res_dirs, packages = unpack("main", classes)
unpack("test", test_classes)

gen = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = merged_manifest()
apk = os.path.join(android, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(proj, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
assets = os.path.join(proj, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", FRAMEWORK, "-J", gen, "--custom-package", "androidx.core",
        "--extra-packages", ":".join(p for p in packages if p != "androidx.core"),
        "--output-text-symbols", android, "-F", apk]
subprocess.run(cmd, check=True)

cfg = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            f"android_custom_package=com.solterex.crushkeyboard\n")
