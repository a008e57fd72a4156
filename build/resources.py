#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml).

1. Unpacks each AAR that copy-dependencies put in the AAR folder: its classes.jar into
   target/classes, so the libraries reach the compile and test class paths.
"""
import glob, os, sys, zipfile

aar_dir, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')

for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' in z.namelist():
            import io
            with zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))) as jar:
                jar.extractall(classes)
