#!/usr/bin/env bash
# Links the device files that the code names by path to their stand-ins on this machine: the
# aapt2 wrapper in stubs/, the template that the build zips, and Debian's framework-res.apk.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /apex/com.android.webapp/bin /apex/com.android.webapp/res /system/framework
ln -sf "$here/aapt2" /apex/com.android.webapp/bin/aapt2
ln -sf "$here/../target/webapp-template.zip" /apex/com.android.webapp/res/webapp-template.zip
ln -sf /usr/share/android-framework-res/framework-res.apk /system/framework/framework-res.apk
