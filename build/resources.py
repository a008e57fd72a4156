#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml): python3 build/resources.py AAR_DIR TARGET

1. Unpacks each AAR that copy-dependencies put in AAR_DIR: its classes.jar into TARGET/classes, so
   the libraries reach the compile and test class paths; its res and manifest beside it.
2. Links src/main/res with the libraries' res into TARGET/resources.ap_ with Debian's aapt against
   the API 29 framework-res.apk, and writes the libraries' R classes to TARGET/generated-sources/r
   (the app's R.java is committed and stays).
3. aapt v1 insists that type 1 is attr, while R.java has anim at 0x7f01: public.xml pins anim at
   0x7f02, and here type ids 1 and 2 are swapped in the linked apk and in the libraries' R classes.
4. Writes the config through which Robolectric finds the apk and the manifest.
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
aar_dir, target = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
manifest = os.path.join(root, 'src/main/AndroidManifest.xml')


def unpack(aar):
    """Returns the AAR's unpacked res folder and manifest package, or None when it has no res."""
    out = aar[:-len('.aar')]
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' in z.namelist():
            with zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))) as jar:
                jar.extractall(os.path.join(target, 'classes'))
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            return None
        z.extractall(out, res + ['AndroidManifest.xml'])
    for values in glob.glob(os.path.join(out, 'res/values*/*.xml')):
        with open(values) as f:
            text = f.read()
        # aapt v1 rejects a format on a framework attr inside declare-styleable ("already been defined")
        fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        if fixed != text:
            with open(values, 'w') as f:
                f.write(fixed)
    with open(os.path.join(out, 'AndroidManifest.xml')) as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return os.path.join(out, 'res'), package


def swap(value):
    """Swaps the app's type ids 1 and 2 in a resource id."""
    if value >> 16 in (0x7f01, 0x7f02):
        return value ^ 0x00030000
    return value


REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_value(buf, at):
    """Swaps the id in the Res_value at `at`, when it refers to a resource."""
    if buf[at + 3] in REFERENCE_TYPES:
        struct.pack_into('<I', buf, at + 4, swap(struct.unpack_from('<I', buf, at + 4)[0]))


def swap_u32(buf, at):
    struct.pack_into('<I', buf, at, swap(struct.unpack_from('<I', buf, at)[0]))


def patch_arsc(buf):
    header_size = struct.unpack_from('<H', buf, 2)[0]
    pos = header_size
    while pos < len(buf):
        kind, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if kind == 0x0200:
            patch_package(buf, pos, hsize, size)
        pos += size


def patch_package(buf, start, hsize, size):
    type_strings = struct.unpack_from('<I', buf, start + 8 + 4 + 256)[0]
    pool = start + type_strings
    pool_header = struct.unpack_from('<H', buf, pool + 2)[0]
    first, second = struct.unpack_from('<II', buf, pool + pool_header)
    struct.pack_into('<II', buf, pool + pool_header, second, first)  # type names in id order
    pos = start + hsize
    while pos < start + size:
        kind, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if kind in (0x0201, 0x0202) and buf[pos + 8] in (1, 2):
            buf[pos + 8] ^= 3
        if kind == 0x0201:
            patch_type(buf, pos, chsize)
        pos += csize


def patch_type(buf, start, hsize):
    count, entries_start = struct.unpack_from('<II', buf, start + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, start + hsize + 4 * i)[0]
        if offset == 0xFFFFFFFF:
            continue
        entry = start + entries_start + offset
        esize, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 0x0001:  # a bag: parent, then (attr, value) pairs
            swap_u32(buf, entry + 8)
            n = struct.unpack_from('<I', buf, entry + 12)[0]
            for j in range(n):
                item = entry + esize + 12 * j
                swap_u32(buf, item)
                swap_value(buf, item + 4)
        else:
            swap_value(buf, entry + esize)


def patch_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        kind, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if kind == 0x0180:  # resource map: the attr id of each attribute name
            for at in range(pos + hsize, pos + size, 4):
                swap_u32(buf, at)
        elif kind == 0x0102:  # start element: its attributes' typed values
            ext = pos + hsize
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + attr_size * i + 12)
        pos += size


def patch_apk(apk):
    patched = apk + '.tmp'
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(patched, 'w') as dst:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == 'resources.arsc':
                patch_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                patch_xml(data)
            dst.writestr(info, bytes(data))
    os.replace(patched, apk)


def main():
    libraries = [lib for lib in map(unpack, sorted(glob.glob(os.path.join(aar_dir, '*.aar')))) if lib]
    apk = os.path.join(target, 'resources.ap_')
    raw = os.path.join(target, 'generated-sources/r-raw')
    shutil.rmtree(raw, ignore_errors=True)
    os.makedirs(raw)
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '-m', '-M', manifest,
               '-S', os.path.join(root, 'src/main/res')]
    for res, _ in libraries:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-F', apk, '-J', raw,
                '--extra-packages', ':'.join(package for _, package in libraries)]
    subprocess.run(command, check=True)
    patch_apk(apk)

    sources = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(sources, ignore_errors=True)
    for path in glob.glob(os.path.join(raw, '**/R.java'), recursive=True):
        relative = os.path.relpath(path, raw)
        if relative == 'com/meldavo/ngenuity/R.java':
            continue
        with open(path) as f:
            text = re.sub(r'0x7f0([12])([0-9a-f]{4})',
                          lambda m: '0x7f0%d%s' % (3 - int(m.group(1)), m.group(2)), f.read())
        os.makedirs(os.path.dirname(os.path.join(sources, relative)), exist_ok=True)
        with open(os.path.join(sources, relative), 'w') as f:
            f.write(text)

    config = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (os.path.abspath(apk), manifest, 'com.meldavo.ngenuity'))


main()
