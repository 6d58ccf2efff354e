#!/usr/bin/env bash
# Developer check: links the app's resources again (aapt2 only), as the build does.
cd "$(dirname "$0")/.." && bash tools/prepare-android.sh "$@"
