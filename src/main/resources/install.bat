@echo off
rem Installs the requirements of the Python helper scripts into the virtualenv "venv" beside this
rem script; when virtualenv could not make it, the standard library's venv does. The scripts need
rem only the standard library, so requirements.txt lists nothing.
cd /d "%~dp0"
if not exist venv\Scripts\activate.bat python -m venv venv || exit /b 1
call venv\Scripts\activate.bat || exit /b 1
for /f "usebackq eol=# tokens=*" %%r in ("requirements.txt") do (
  python -m pip install -r requirements.txt
  exit /b
)
