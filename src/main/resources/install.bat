@echo off
rem Installs the requirements of the Python helper scripts into the virtualenv "venv" beside this
rem script. The scripts need only the standard library, so requirements.txt lists nothing.
cd /d "%~dp0"
call venv\Scripts\activate.bat || exit /b 1
for /f "usebackq eol=# tokens=*" %%r in ("requirements.txt") do (
  python -m pip install -r requirements.txt
  exit /b
)
