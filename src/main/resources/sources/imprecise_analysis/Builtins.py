"""Names that the AR data-flow analysis resolves in every analysed file."""


class WSCollection:
    """The analysis' collection type: *args and **kwargs values; "items" holds the elements."""
    items = None
