#!/bin/sh
# Installs the requirements of the Python helper scripts into the virtualenv "venv" beside this
# script. The scripts need only the standard library, so requirements.txt lists nothing and
# nothing is fetched.
cd "$(dirname "$0")" || exit 1
. ./venv/bin/activate || exit 1
if grep -qv '^[[:space:]]*\(#.*\)\{0,1\}$' requirements.txt; then
  python -m pip install -r requirements.txt
fi
