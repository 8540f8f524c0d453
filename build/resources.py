#!/usr/bin/env python3
"""Build step run by Maven (pom.xml, generate-sources), from the project root.

Unpacks the AARs that Maven copied to target/aars: their classes go to target/aar-classes, their
resources to target/aar-res, changed only as far as Debian's aapt 1 (API 29) needs to link them.
Then pins the app's resources to the committed numbers, links them into target/resources.ap_ with R classes in
target/generated-sources/r, and writes Robolectric's test config.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
APP_PACKAGE = "com.galvomex.vais"
NS = {"android": "http://schemas.android.com/apk/res/android",
      "app": "http://schemas.android.com/apk/res-auto",
      "tools": "http://schemas.android.com/tools",
      "aapt": "http://schemas.android.com/aapt",
      "xliff": "urn:oasis:names:tc:xliff:document:1.2"}
ANDROID = "{%s}" % NS["android"]
REF = re.compile(r"[@?]\+?android:(?:(\w+)/)?([\w.]+)")
MACRO = re.compile(r"@macro/(\w+)")
for prefix, uri in NS.items():
    ET.register_namespace(prefix, uri)

dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK],
                      capture_output=True, text=True, check=True).stdout
PUBLIC = set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+): flags=0x4", dump))
macros = {}
renamed = set()


def public(text):
    """True when every android: resource that the text names is public in API 29."""
    return all((kind or "attr") + "/" + name in PUBLIC for kind, name in REF.findall(text or ""))


def expand(text):
    while text and MACRO.search(text):
        text = MACRO.sub(lambda m: macros[m.group(1)], text)
    return text


def clean_values(parent):
    for el in list(parent):
        name = el.get("name", "")
        el.text = expand(el.text)
        if el.tag == "macro" or (el.tag == "item" and name.startswith("android:")
                                 and "attr/" + name[8:] not in PUBLIC) or not public(el.text):
            parent.remove(el)
            continue
        if el.tag == "id":
            el.tag = "item"
            el.set("type", "id")
        elif el.tag == "dimen" and (el.text or "").strip().endswith("%"):
            el.tag = "item"
            el.set("type", "dimen")
            el.set("format", "fraction")
        elif el.tag == "attr" and name.startswith("android:"):
            if "attr/" + name[8:] not in PUBLIC:
                el.set("name", "android_" + name[8:])
                renamed.add(name[8:])
            el.attrib.pop("format", None)
            for child in list(el):
                el.remove(child)
        clean_values(el)


def clean_file(parent):
    for el in list(parent):
        for key, value in list(el.attrib.items()):
            value = expand(value)
            if key.startswith(ANDROID) and "attr/" + key[len(ANDROID):] not in PUBLIC:
                del el.attrib[key]
            elif not public(value):
                parent.remove(el)
                break
            else:
                el.set(key, "@+id/" + value[4:] if value.startswith("@id/") else value)
        else:
            clean_file(el)


def write_public():
    """Writes src/main/res/values/public.xml: each resource that src/main/res defines, pinned to its
    number in the committed R.java."""
    committed, kind = {}, None
    with open("src/main/java/com/galvomex/vais/R.java") as f:
        for line in f:
            m = re.search(r"class (\w+) \{", line) or re.search(r"int (\w+) = (\d+);", line)
            if m and m.lastindex == 1:
                kind = m.group(1)
            elif m:
                committed[(kind, m.group(1))] = int(m.group(2))
    defined = set()
    for path in glob.glob("src/main/res/*/*"):
        folder, name = path.split("/")[-2:]
        text = open(path, encoding="utf-8").read()
        if folder.startswith("values"):
            defined |= {(t, n.replace(".", "_")) for t, n in
                        re.findall(r'<(\w+)\s+name="([\w.]+)"', text)}
        else:
            defined.add((folder.split("-")[0], name.split(".")[0]))
        defined |= {("id", n) for n in re.findall(r'"@\+id/(\w+)"', text)}
    entries = []
    for key in sorted(defined & committed.keys()):
        kind, name = key
        if kind == "id":
            entries.append('<item type="id" name="%s"/>' % name)
        name = name.replace("_", ".") if kind == "style" else name
        entries.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, committed[key]))
    with open("src/main/res/values/public.xml", "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Made by build/resources.py. -->\n"
                "<resources>\n    %s\n</resources>\n" % "\n    ".join(entries))


def main():
    write_public()
    shutil.rmtree("target/aar-res", ignore_errors=True)
    os.makedirs("target/aar-classes", exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(glob.glob("target/aars/*.aar")):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]
            for jar in jars:
                with zipfile.ZipFile(z.open(jar)) as classes:
                    classes.extractall("target/aar-classes")
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([\w.]+)"', manifest).group(1))
            res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            out = "target/aar-res/" + name
            for member in res:
                folder = member.split("/")[1]
                level = re.search(r"-v(\d+)$", folder)
                if level and int(level.group(1)) > 29:
                    continue
                z.extract(member, out)
            res_dirs.append(out + "/res")
    values = glob.glob("target/aar-res/*/res/values*/*.xml")
    for path in values:
        for el in ET.parse(path).getroot().iter("macro"):
            macros[el.get("name")] = el.text or ""
    for path in glob.glob("target/aar-res/*/res/*/*.xml"):
        tree = ET.parse(path)
        if path in values:
            clean_values(tree.getroot())
        else:
            # Wrapped so that the root element's attributes are cleaned like its children's.
            holder = ET.Element("holder")
            holder.append(tree.getroot())
            clean_file(holder)
        tree.write(path, encoding="utf-8", xml_declaration=True)
    os.makedirs("target/extra-res/values", exist_ok=True)
    with open("target/extra-res/values/attrs.xml", "w") as f:
        f.write("<resources>%s</resources>\n" % "".join(
            '<attr name="android_%s" format="reference|float"/>' % n for n in sorted(renamed)))
    res_dirs.sort(key=lambda d: "/material-" not in d)
    r_dir = "target/generated-sources/r"
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", MANIFEST, "-S", "src/main/res"]
    for d in res_dirs + ["target/extra-res"]:
        command += ["-S", d]
    extra = sorted(set(packages) - {APP_PACKAGE})
    command += ["-I", FRAMEWORK, "-J", r_dir, "--extra-packages", ":".join(extra),
                "-F", "target/resources.ap_"]
    subprocess.run(command, check=True)
    # The committed R classes are the ones that compile.
    os.remove(r_dir + "/com/galvomex/vais/R.java")
    os.remove(r_dir + "/androidx/fragment/R.java")
    os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
    with open("target/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath("target/resources.ap_"), os.path.abspath(MANIFEST), APP_PACKAGE))


if __name__ == "__main__":
    main()
