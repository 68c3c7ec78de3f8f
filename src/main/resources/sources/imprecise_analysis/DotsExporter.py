"""Maps the imports of a Python project and of its installed dependencies to module files.

Usage: DotsExporter.py -d <project dir> -e <out dir> -s <site_packages.json>

site_packages.json maps each dependency to its installed location (a site-packages folder, a
package folder or a module file). Writes <out dir>/../data/imports.json:
{"<module file>": {"<imported name as written>": "<module file or null>"}}, with one key for each
.py file of the project and of the dependencies, every path absolute and canonical. A name is
written as in the source: "a.b" (and "a") for "import a.b", "a.b" for "from a.b import c", ".m" for
"from .m import c"; "from m import n" also gives "m.n" when n is a submodule. Standard library only.
"""
import argparse
import ast
import json
import os
import sys
import tokenize

SKIPPED_DIRS = {"__pycache__", "node_modules", "site-packages", "dist-packages"}


def canonical(path):
    return os.path.realpath(os.path.abspath(path))


def python_files(folder, excluded):
    """The .py files under folder, leaving out hidden folders, virtualenvs and excluded folders."""
    found = []
    for current, dirs, files in os.walk(folder):
        dirs[:] = sorted(d for d in dirs
                         if not d.startswith(".") and d not in SKIPPED_DIRS
                         and not os.path.exists(os.path.join(current, d, "pyvenv.cfg"))
                         and canonical(os.path.join(current, d)) not in excluded)
        found.extend(canonical(os.path.join(current, f)) for f in sorted(files) if f.endswith(".py"))
    return found


def library_roots(locations):
    """(import root, files) per installed location: a package folder's root is its parent."""
    roots = []
    for location in locations:
        if os.path.isfile(location):
            roots.append((os.path.dirname(location), [location] if location.endswith(".py") else []))
        elif os.path.isdir(location):
            package = os.path.exists(os.path.join(location, "__init__.py"))
            roots.append((os.path.dirname(location) if package else location, python_files(location, [])))
    return roots


def module_file(folder, parts):
    """The file of the module named by parts under folder: a .py module or a package's __init__.py."""
    base = os.path.join(folder, *parts)
    for candidate in ([base + ".py"] if parts else []) + [os.path.join(base, "__init__.py")]:
        if os.path.isfile(candidate):
            return canonical(candidate)
    return None


def resolve(name, level, source, search_path):
    """The module file of an import, None when not found (standard library, missing module)."""
    parts = name.split(".") if name else []
    if level:
        folder = os.path.dirname(source)
        for _ in range(level - 1):
            folder = os.path.dirname(folder)
        return module_file(folder, parts)
    for folder in search_path:
        found = module_file(folder, parts)
        if found:
            return found
    return None


def imports_of(source, search_path):
    """The imported names of one file mapped to their module files."""
    try:
        with tokenize.open(source) as f:
            tree = ast.parse(f.read(), source)
    except (SyntaxError, ValueError, UnicodeDecodeError, OSError) as e:
        print("cannot parse %s: %s" % (source, e), file=sys.stderr)
        return {}
    result = {}
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                parts = alias.name.split(".")
                for i in range(1, len(parts) + 1):
                    result[".".join(parts[:i])] = resolve(".".join(parts[:i]), 0, source, search_path)
        elif isinstance(node, ast.ImportFrom):
            written = "." * node.level + (node.module or "")
            result[written] = resolve(node.module, node.level, source, search_path)
            for alias in node.names:
                if alias.name == "*":
                    continue
                name = (node.module + "." if node.module else "") + alias.name
                submodule = resolve(name, node.level, source, search_path)
                if submodule:
                    result[written + ("" if written.endswith(".") else ".") + alias.name] = submodule
    return result


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("-d", required=True, help="the project directory")
    parser.add_argument("-e", required=True, help="the output directory")
    parser.add_argument("-s", required=True, help="site_packages.json")
    args = parser.parse_args()
    project = canonical(args.d)
    with open(args.s, encoding="utf-8") as f:
        locations = sorted(set(canonical(p) for p in json.load(f).values() if p))
    libraries = library_roots(locations)
    search_path = [project] + [root for root, _ in libraries]
    imports = {}
    for source in python_files(project, [l for l in locations if os.path.isdir(l)]):
        imports[source] = imports_of(source, search_path + [os.path.dirname(source)])
    for _, files in libraries:
        for source in files:
            if source not in imports:
                imports[source] = imports_of(source, search_path)
    data = os.path.join(canonical(args.e), os.pardir, "data")
    os.makedirs(data, exist_ok=True)
    with open(os.path.join(data, "imports.json"), "w", encoding="utf-8") as f:
        json.dump(imports, f, indent=1, sort_keys=True)
    print("imports of %d files written to %s" % (len(imports), canonical(os.path.join(data, "imports.json"))))


if __name__ == "__main__":
    main()
