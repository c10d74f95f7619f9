#!/usr/bin/env python3
"""Makes the AARs' values XML readable for Debian's aapt 1 and the API 29 framework.

Usage: aar-res-fix.py <framework-res.apk> <res dir>...
"""
import glob, re, subprocess, sys

framework, dirs = sys.argv[1], sys.argv[2:]
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/([A-Za-z0-9_]+)', dump))

ID = re.compile(r'<id name="([^"]+)"\s*/>')
FORMAT = re.compile(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>')
ANDROID_ATTR = re.compile(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>')

for d in dirs:
    for path in glob.glob(d + '/values*/*.xml'):
        with open(path, encoding='utf-8') as f:
            lines = f.readlines()
        out = []
        for line in lines:
            line = ID.sub(r'<item name="\1" type="id"/>', line)
            line = FORMAT.sub(r'<attr name="\1"/>', line)
            m = ANDROID_ATTR.search(line)
            if m and m.group(1) not in known:
                continue
            out.append(line)
        if out != lines:
            with open(path, 'w', encoding='utf-8') as f:
                f.writelines(out)
