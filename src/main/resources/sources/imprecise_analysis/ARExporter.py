"""Prints the abstract representation (AR) of one Python file as JSON.

Usage: ARExporter.py <file.py> [<imports.json>]

The AR is what the data-flow engine of the analysis reads: an ARFile holding ARClass and ARMethod
declarations, each with a chain ("cfg") of nodes in evaluation order. Every evaluated expression is a
chain node with an output variable ("outData"); a node reads the values of its operands through its
input variables ("inData"), each produced earlier in the same chain. Expressions nested in a node
("target", "arguments", ...) are plain copies that only describe it. Names bound in a scope are
listed in its "scope". imports.json tells which "from m import n" names are submodules.
Standard library only.
"""
import ast
import json
import os
import sys
import tokenize


def position(node):
    return {"line": getattr(node, "lineno", 1), "column": getattr(node, "col_offset", 0)}


def bound_names(body, params=()):
    """Names a scope binds: assignment targets, imports, nested def/class names, minus globals."""
    names, declared_outside = set(params), set()

    def visit(node):
        if isinstance(node, (ast.Global, ast.Nonlocal)):
            declared_outside.update(node.names)
        elif isinstance(node, ast.Name) and isinstance(node.ctx, ast.Store):
            names.add(node.id)
        elif isinstance(node, (ast.Import, ast.ImportFrom)):
            names.update((a.asname or a.name).split(".")[0] for a in node.names if a.name != "*")
        elif isinstance(node, ast.ExceptHandler) and node.name:
            names.add(node.name)
        if isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)):
            names.add(node.name)
            for expr in node.decorator_list + getattr(node, "bases", []):
                visit(expr)
            return
        if isinstance(node, ast.Lambda):
            return
        for child in ast.iter_child_nodes(node):
            visit(child)

    for statement in body:
        visit(statement)
    return sorted(names - declared_outside)


class Exporter:
    def __init__(self, submodules):
        self.submodules = submodules
        self.counter = 0
        self.scopes = []
        self.receivers = {}

    # --- output helpers -------------------------------------------------------------------------
    def var(self):
        self.counter += 1
        return "v%d" % self.counter

    def emit(self, node_type, node, ins=(), **fields):
        """Appends a chain node; returns its output variable and its description copy."""
        out = self.var()
        if node_type == "MemberExpression":
            self.receivers[out] = ins[0]
        tree = dict(node_type=node_type, position=position(node), **fields)
        chain = dict(tree, inData=[{"name": v} for v in ins], outData=[{"name": out}])
        self.scopes[-1]["cfg"].append(chain)
        return out, tree

    def statement(self, node_type, node, ins=(), **fields):
        chain = dict(node_type=node_type, position=position(node), inData=[{"name": v} for v in ins], **fields)
        self.scopes[-1]["cfg"].append(chain)

    def type_node(self, node_type, name, node, body, params=(), **fields):
        return dict(node_type=node_type, name=name, position=position(node), scope=bound_names(body, params),
                    declarations=[], cfg=[], **fields)

    def within(self, type_node, statements):
        self.scopes.append(type_node)
        for s in statements:
            self.stmt(s)
        self.scopes.pop()
        if self.scopes:
            self.scopes[-1]["declarations"].append(type_node)
        return type_node

    # --- declarations ---------------------------------------------------------------------------
    def module(self, tree, path):
        name = os.path.splitext(os.path.basename(path))[0]
        if name == "__init__":
            name = os.path.basename(os.path.dirname(path))
        return self.within(self.type_node("ARFile", name, tree, tree.body, filepath=path), tree.body)

    def function(self, node, name=None, body=None):
        name = name or node.name
        args = node.args
        positional = args.posonlyargs + args.args
        params = [a.arg for a in positional]
        # keyword-only parameters take their values from the keyword arguments collection
        kwargs = args.kwarg.arg if args.kwarg else "$kwargs" if args.kwonlyargs else None
        rest = [a.arg for a in args.kwonlyargs] + [n for n in (args.vararg and args.vararg.arg, kwargs) if n]
        in_class = self.scopes[-1]["node_type"] == "ARClass"
        decorators = [d.id for d in getattr(node, "decorator_list", []) if isinstance(d, ast.Name)]
        body = body if body is not None else node.body
        method = self.type_node("ARMethod", name, node, body, params + rest,
                                parameters=params, varargs=args.vararg and args.vararg.arg, kwargs=kwargs,
                                constructor=in_class and name == "__init__",
                                instanceMethod=in_class and not {"staticmethod", "classmethod"} & set(decorators))
        self.scopes.append(method)
        for arg in args.kwonlyargs:
            self.assign(ast.Name(arg.arg, ast.Store(), lineno=arg.lineno, col_offset=arg.col_offset),
                        *self.items(ast.Name(kwargs, ast.Load(), lineno=arg.lineno, col_offset=arg.col_offset)))
        defaults = list(zip(reversed(positional), reversed(args.defaults)))
        defaults += [(a, d) for a, d in zip(args.kwonlyargs, args.kw_defaults) if d is not None]
        for arg, default in defaults:
            value, tree = self.expr(default)
            self.statement("DefaultAssignment", default, [value], lhs=self.identifier(arg, arg.arg), rhs=tree)
        self.scopes.pop()
        self.decorate(node, name)
        return self.within(method, body)

    def decorate(self, node, name):
        """A decorator is called with the decorated function or class."""
        for decorator in reversed(getattr(node, "decorator_list", [])):
            decorated = ast.Name(name, ast.Load(), lineno=node.lineno, col_offset=node.col_offset)
            self.call(ast.Call(decorator, [decorated], [], lineno=decorator.lineno, col_offset=decorator.col_offset))

    def klass(self, node):
        self.decorate(node, node.name)
        bases = [self.expr(b) for b in node.bases]
        body = list(node.body)
        if not any(isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)) and s.name == "__init__" for s in body):
            source = ("def __init__(self, *args, **kwargs):\n super().__init__(*args, **kwargs)" if bases
                      else "def __init__(self):\n pass")
            init = ast.parse(source).body[0]
            for n in ast.walk(init):
                n.lineno, n.col_offset = node.lineno, node.col_offset
            body.append(init)
        cls = self.type_node("ARClass", node.name, node, body, superclass_expressions=[t for _, t in bases],
                             inData=[{"name": v} for v, _ in bases])
        self.within(cls, body)

    # --- statements -----------------------------------------------------------------------------
    def stmt(self, node):
        if isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef)):
            self.function(node)
        elif isinstance(node, ast.ClassDef):
            self.klass(node)
        elif isinstance(node, ast.Return):
            if node.value is None:
                self.statement("Return", node)
            else:
                value, tree = self.expr(node.value)
                self.statement("Return", node, [value], expression=tree)
        elif isinstance(node, (ast.Assign, ast.AnnAssign)) and node.value is not None:
            targets = node.targets if isinstance(node, ast.Assign) else [node.target]
            if len(targets) == 1 and isinstance(targets[0], (ast.Tuple, ast.List)) \
                    and isinstance(node.value, (ast.Tuple, ast.List)) and len(targets[0].elts) == len(node.value.elts):
                for target, value in zip(targets[0].elts, node.value.elts):
                    self.assign(target, *self.expr(value))
            else:
                value, tree = self.expr(node.value)
                for target in targets:
                    self.assign(target, value, tree)
        elif isinstance(node, (ast.For, ast.AsyncFor)):
            self.assign(node.target, *self.items(node.iter))
            self.stmts(node.body + node.orelse)
        elif isinstance(node, (ast.With, ast.AsyncWith)):
            for item in node.items:
                value, tree = self.expr(item.context_expr)
                if item.optional_vars is not None:
                    self.assign(item.optional_vars, value, tree)
            self.stmts(node.body)
        elif isinstance(node, ast.If) and "TYPE_CHECKING" in (getattr(node.test, "id", None),
                                                               getattr(node.test, "attr", None)):
            self.stmts(node.orelse)  # imports for type checkers only never run
        elif isinstance(node, ast.Import):
            self.import_names(node)
        elif isinstance(node, ast.ImportFrom):
            self.import_from(node)
        else:
            self.generic(node)

    def stmts(self, statements):
        for s in statements:
            self.stmt(s)

    def generic(self, node):
        """Evaluates every expression and runs every statement the node holds, in order."""
        for child in ast.iter_child_nodes(node):
            if isinstance(child, ast.stmt):
                self.stmt(child)
            elif isinstance(child, ast.expr):
                self.expr(child)
            elif not isinstance(child, (ast.expr_context, ast.operator, ast.boolop, ast.unaryop, ast.cmpop)):
                self.generic(child)

    def assign(self, target, value, tree):
        if isinstance(target, ast.Name):
            self.statement("Assignment", target, [value], lhs=self.identifier(target, target.id), rhs=tree)
        elif isinstance(target, (ast.Attribute, ast.Subscript)):
            member = target.attr if isinstance(target, ast.Attribute) else "items"
            if isinstance(target, ast.Subscript):
                self.expr(target.slice)
            obj, obj_tree = self.expr(target.value)
            lhs = dict(node_type="MemberExpression", position=position(target), object=obj_tree, member=member)
            self.statement("Assignment", target, [obj, value], lhs=lhs, rhs=tree)
        elif isinstance(target, (ast.Tuple, ast.List)):
            for element in target.elts:
                self.assign(element, value, tree)
        elif isinstance(target, ast.Starred):
            self.assign(target.value, value, tree)

    def identifier(self, node, name):
        return dict(node_type="Identifier", position=position(node), name=name)

    def import_names(self, node):
        for alias in node.names:
            if alias.asname:
                self.assign(ast.Name(alias.asname, ast.Store(), lineno=node.lineno, col_offset=node.col_offset),
                            *self.emit("Import", node, module=alias.name))
                continue
            parts = alias.name.split(".")
            for i in range(1, len(parts) + 1):
                value, tree = self.emit("Import", node, module=".".join(parts[:i]))
                target = ast.parse(".".join(parts[:i])).body[0].value
                for n in ast.walk(target):
                    n.lineno, n.col_offset = node.lineno, node.col_offset
                    n.ctx = ast.Load()
                target.ctx = ast.Store()
                self.assign(target, value, tree)

    def import_from(self, node):
        written = "." * node.level + (node.module or "")
        module = None
        for alias in node.names:
            if alias.name == "*":
                self.emit("ImportAll", node, module=written)
                continue
            target = ast.Name(alias.asname or alias.name, ast.Store(), lineno=node.lineno, col_offset=node.col_offset)
            submodule = written + ("" if written.endswith(".") else ".") + alias.name
            if submodule in self.submodules:
                self.assign(target, *self.emit("Import", node, module=submodule))
            else:
                if module is None:
                    module = self.emit("Import", node, module=written)[0]
                tree = self.identifier(node, written)
                self.assign(target, *self.emit("MemberExpression", node, [module], object=tree, member=alias.name))

    # --- expressions ----------------------------------------------------------------------------
    def items(self, node):
        """The elements of a collection: its member "items"."""
        value, tree = self.expr(node)
        return self.emit("MemberExpression", node, [value], object=tree, member="items")

    def union(self, node, values):
        """A value that may be any of the given ones, through a helper name."""
        name = "$%d_%d" % (node.lineno, node.col_offset)
        store = ast.Name(name, ast.Store(), lineno=node.lineno, col_offset=node.col_offset)
        for value in values:
            self.assign(store, *self.expr(value))
        return self.emit("Identifier", node, name=name)

    def expr(self, node):
        if isinstance(node, ast.Name):
            return self.emit("Identifier", node, name=node.id)
        if isinstance(node, ast.Attribute):
            obj, tree = self.expr(node.value)
            return self.emit("MemberExpression", node, [obj], object=tree, member=node.attr)
        if isinstance(node, ast.Call):
            return self.call(node)
        if isinstance(node, ast.Constant):
            return self.emit("Literal", node, name=type(node.value).__name__, value=repr(node.value)[:60])
        if isinstance(node, ast.Subscript):
            self.expr(node.slice)
            return self.items(node.value)
        if isinstance(node, ast.Lambda):
            name = "lambda$%d_%d" % (node.lineno, node.col_offset)
            self.function(node, name, [ast.Return(node.body, lineno=node.lineno, col_offset=node.col_offset)])
            return self.emit("Identifier", node, name=name)
        if isinstance(node, ast.BoolOp):
            return self.union(node, node.values)
        if isinstance(node, ast.IfExp):
            self.expr(node.test)
            return self.union(node, [node.body, node.orelse])
        if isinstance(node, (ast.Await, ast.Starred)):
            return self.expr(node.value)
        if isinstance(node, ast.NamedExpr):
            value, tree = self.expr(node.value)
            self.assign(node.target, value, tree)
            return value, tree
        if isinstance(node, (ast.ListComp, ast.SetComp, ast.GeneratorExp, ast.DictComp)):
            for generator in node.generators:
                self.assign(generator.target, *self.items(generator.iter))
                for condition in generator.ifs:
                    self.expr(condition)
        parts = [self.expr(child)[1] for child in ast.iter_child_nodes(node) if isinstance(child, ast.expr)]
        return self.emit("CompositeExpression", node, expressions=parts)

    def call(self, node):
        callee, target = self.expr(node.func)
        # a call of a member also passes the member's object
        ins = [callee, self.receivers[callee]] if callee in self.receivers else [callee]
        arguments, named, named_values = [], [], []
        unpacked = [a for a in node.args if isinstance(a, ast.Starred)]
        unpacked += [k.value for k in node.keywords if k.arg is None]
        for arg in [a for a in node.args if not isinstance(a, ast.Starred)] + unpacked:
            value, tree = self.expr(arg.value if isinstance(arg, ast.Starred) else arg)
            if arg in unpacked:
                value, tree = self.emit("UnpackArgument", arg, [value], expression=tree)
            ins.append(value)
            arguments.append(tree)
        for keyword in [k for k in node.keywords if k.arg is not None]:
            value, tree = self.expr(keyword.value)
            named.append(keyword.arg)
            named_values.append(value)
            arguments.append(tree)
        return self.emit("MethodInvocation", node, ins + named_values, target=target, arguments=arguments,
                         named_parameters=named)


def submodules_of(path, imports_json):
    """The written import names of the file that imports.json resolves to a file."""
    if not imports_json:
        return set()
    with open(imports_json, encoding="utf-8") as f:
        imports = json.load(f)
    for key in (path, os.path.abspath(path), os.path.realpath(path)):
        if key in imports:
            return {name for name, target in imports[key].items() if target}
    return set()


def main():
    if len(sys.argv) not in (2, 3):
        print(__doc__.splitlines()[2], file=sys.stderr)
        sys.exit(2)
    path = sys.argv[1]
    try:
        with tokenize.open(path) as f:
            tree = ast.parse(f.read(), path)
    except (SyntaxError, ValueError, UnicodeDecodeError, OSError) as e:
        print("cannot parse %s: %s" % (path, e), file=sys.stderr)
        sys.exit(1)
    exporter = Exporter(submodules_of(path, sys.argv[2] if len(sys.argv) == 3 else None))
    sys.stdout.write(json.dumps(exporter.module(tree, os.path.realpath(path)), separators=(",", ":")))


if __name__ == "__main__":
    main()
