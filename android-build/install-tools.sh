#!/usr/bin/env bash
# Debian packages the build and tests need (run as root; CI and new machines):
#   aapt + android-framework-res (framework-res.apk of API 29, aapt's -I) for R and the resources apk,
#   unzip for the AARs, tesseract-ocr for the stand-in server's card recognition.
set -euo pipefail
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v tesseract >/dev/null 2>&1 || need+=(tesseract-ocr)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${need[@]}"
fi
