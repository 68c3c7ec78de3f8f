#!/bin/sh
# Installs the requirements of the Python helper scripts into the virtualenv "venv" beside this
# script; when virtualenv could not make it, the standard library's venv does. The scripts need
# only the standard library, so requirements.txt lists nothing and nothing is fetched.
cd "$(dirname "$0")" || exit 1
if [ ! -f venv/bin/activate ]; then
  python3 -m venv venv || python -m venv venv || exit 1
fi
. ./venv/bin/activate || exit 1
if grep -qv '^[[:space:]]*\(#.*\)\{0,1\}$' requirements.txt; then
  python -m pip install -r requirements.txt
fi
