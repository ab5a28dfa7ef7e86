#!/usr/bin/env python3
"""Copies an AAR's res folder into a form that Debian's aapt (aapt1, API 29 framework) links.

usage: aar_res.py SRC_RES DST_RES
Rules (../shared/notes/build.md): macros inlined, <id> as <item type="id">, no format on android: attrs,
percent dimens as fractions, @id/ in layouts as @+id/, no -v30+ folders, platform attrs newer than API 29
renamed inside declare-styleable and dropped elsewhere.
"""
import os, re, shutil, sys

NEW_ATTRS = {"lStar": "float", "fontVariationSettings": "string", "ttcIndex": "integer",
             "dialogCornerRadius": "dimension", "fontWeight": "integer",
             "windowLayoutInDisplayCutoutMode": "enum", "enforceNavigationBarContrast": "boolean",
             "enforceStatusBarContrast": "boolean", "forceDarkAllowed": "boolean",
             "windowSplashScreenBackground": "color", "windowSplashScreenAnimatedIcon": "reference",
             "windowSplashScreenIconBackgroundColor": "color", "windowSplashScreenAnimationDuration": "integer",
             "windowSplashScreenBrandingImage": "reference", "windowSplashscreenContent": "reference",
             "queryBackgroundColor": "color", "textLocale": "string", "isCredential": "boolean",
             "accessibilityDataSensitive": "enum", "autoHandwritingEnabled": "boolean",
             "allowClearUserDataOnFailedRestore": "boolean", "requireDeviceScreenOn": "boolean",
             "supportsInlineSuggestions": "boolean", "windowOptOutEdgeToEdgeEnforcement": "boolean"}

src, dst = sys.argv[1], sys.argv[2]
shutil.rmtree(dst, ignore_errors=True)

def skip_dir(name):
    m = re.search(r"-v(\d+)$", name)
    return m is not None and int(m.group(1)) >= 30

macros = {}
for d in os.listdir(src):
    if d.startswith("values") and not skip_dir(d):
        for f in os.listdir(os.path.join(src, d)):
            text = open(os.path.join(src, d, f), encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                macros[m.group(1)] = m.group(2).strip()

for d in os.listdir(src):
    if skip_dir(d):
        continue
    os.makedirs(os.path.join(dst, d), exist_ok=True)
    for f in os.listdir(os.path.join(src, d)):
        sp, dp = os.path.join(src, d, f), os.path.join(dst, d, f)
        if not f.endswith(".xml"):
            shutil.copyfile(sp, dp)
            continue
        t = open(sp, encoding="utf-8").read()
        t = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)
        t = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                   r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        if d.startswith("layout"):
            t = t.replace('"@id/', '"@+id/')
        for a, fmt in NEW_ATTRS.items():
            t = re.sub(r'<attr name="android:%s"\s*/>' % a, '<attr name="android_%s" format="%s"/>' % (a, fmt), t)
            t = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % a, "", t)
            t = re.sub(r'\s+android:%s="[^"]*"' % a, "", t)
        open(dp, "w", encoding="utf-8").write(t)
