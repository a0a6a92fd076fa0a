#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (pom.xml, exec-maven-plugin).

1. Puts the classes of every AAR that Maven copied (target/aar/*.aar: classes.jar and libs/*.jar) into target/classes, and those
   of the test AARs (target/test-aar) into target/test-classes: Maven puts no AAR on a class path.
2. Rewrites each library's res/ into what Debian's aapt accepts, and links them with src/main/res against
   Android's framework-res.apk. aapt writes each library package's R class into target/generated-sources/aapt
   and the resource apk that Robolectric loads. The app's own R is the committed one, pinned by values/public.xml.
3. Writes com/android/tools/test_config.properties, through which Robolectric finds the manifest and resources.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.example.fredtechsystem'

root = os.path.abspath(sys.argv[1])
target = os.path.join(root, 'target')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
gen = os.path.join(target, 'generated-sources', 'aapt')
lib_res = os.path.join(target, 'aar-res')


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('/') or name.upper().startswith('META-INF/MANIFEST'):
                continue
            z.extract(name, dest)


def aar_dirs(folder):
    """Unzips each .aar that Maven copied into folder, into a directory of the same name less .aar."""
    if not os.path.isdir(folder):
        return []
    out = []
    for f in sorted(os.listdir(folder)):
        if f.endswith('.aar'):
            d = os.path.join(folder, 'unpacked', f[:-4])
            if not os.path.isdir(d):
                with zipfile.ZipFile(os.path.join(folder, f)) as z:
                    z.extractall(d)
            out.append(d)
    return out


def unpack_classes(folder, dest):
    for aar in aar_dirs(folder):
        jars = [os.path.join(aar, 'classes.jar')]
        libs = os.path.join(aar, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                extract_jar(jar, dest)


MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def collect_macros(aars):
    macros = {}
    for aar in aars:
        res = os.path.join(aar, 'res')
        for dirpath, _, files in os.walk(res):
            for f in files:
                if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                    text = open(os.path.join(dirpath, f), encoding='utf-8').read()
                    for name, value in MACRO.findall(text):
                        macros[name] = value.strip()
    return macros


def api_level(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def dedupe_styleable_attrs(text):
    def fix(m):
        seen = set()
        out = []
        for line in re.split(r'(?=<attr\b)', m.group(2)):
            a = re.match(r'<attr\s+name="([^"]+)"', line)
            if a:
                if a.group(1) in seen:
                    # drop this <attr .../> or <attr ...>...</attr>, keep what follows it
                    line = re.sub(r'^<attr\b[^>]*/>|^<attr\b[^>]*>.*?</attr>', '', line, count=1, flags=re.S)
                seen.add(a.group(1))
            out.append(line)
        return m.group(1) + ''.join(out) + m.group(3)
    return re.sub(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', fix, text, flags=re.S)


def rewrite_values(text, macros):
    text = MACRO.sub('', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<item\s+name="(android|app)?:?lStar">[^<]*</item>', '', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">(\s*[-\d.]+%\s*)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = dedupe_styleable_attrs(text)
    return text


def replace_macros(text, macros):
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def rewrite_library_res(aar, macros, dest):
    res = os.path.join(aar, 'res')
    if not os.path.isdir(res):
        return False
    for folder in sorted(os.listdir(res)):
        if api_level(folder) >= 30:
            continue
        src = os.path.join(res, folder)
        out = os.path.join(dest, folder)
        os.makedirs(out, exist_ok=True)
        for f in os.listdir(src):
            s = os.path.join(src, f)
            d = os.path.join(out, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            text = replace_macros(text, macros)
            if folder.startswith('values'):
                text = rewrite_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s(android|app):lStar="[^"]*"', '', text)
            open(d, 'w', encoding='utf-8').write(text)
    return True


def manifest_package(aar):
    m = os.path.join(aar, 'AndroidManifest.xml')
    text = open(m, encoding='utf-8').read() if os.path.isfile(m) else ''
    p = re.search(r'package="([^"]+)"', text)
    return p.group(1) if p else None


def keep_android_lstar_field(folder):
    """android:lStar is dropped above (framework-res of API 29 lacks it), yet androidx.core reads
    R.styleable.ColorStateListItem_android_lStar: give it the index of the app:lStar attribute."""
    for dirpath, _, files in os.walk(folder):
        for f in files:
            path = os.path.join(dirpath, f)
            text = open(path, encoding='utf-8').read()
            m = re.search(r'\n(\s*)public static final int ColorStateListItem_lStar\s*=\s*(\d+);', text)
            if m and 'ColorStateListItem_android_lStar' not in text:
                line = '%spublic static final int ColorStateListItem_android_lStar = %s;' % (m.group(1), m.group(2))
                text = text[:m.end()] + '\n' + line + text[m.end():]
                open(path, 'w', encoding='utf-8').write(text)


def main():
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    aars = aar_dirs(os.path.join(target, 'aar'))
    unpack_classes(os.path.join(target, 'aar'), classes)
    unpack_classes(os.path.join(target, 'test-aar'), test_classes)

    shutil.rmtree(lib_res, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    macros = collect_macros(aars)
    res_dirs, packages = [], []
    for aar in aars:
        dest = os.path.join(lib_res, os.path.basename(aar))
        pkg = manifest_package(aar)
        if rewrite_library_res(aar, macros, dest):
            res_dirs.append(dest)
            if pkg and pkg not in packages:
                packages.append(pkg)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-S', os.path.join(root, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', apk]
    subprocess.run(cmd, check=True)
    # The committed R.java is the app's R.
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
    keep_android_lstar_field(gen)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    assets = os.path.join(root, 'src', 'main', 'assets')
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(root, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


main()
