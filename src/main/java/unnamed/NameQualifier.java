package unnamed;

public final class NameQualifier extends BaseNamer {

    public String previousName = null;

    /**
     * Formats the two parts separated by a space, after setting
     * the last name to {@link #previousName}.
     *
     * @param type the first part
     * @param node the second part
     * @return the qualified name
     */
    public final String qualify(String type, String node) {
        // lastName is set from previousName before formatting, so format sees that value.
        lastName = previousName;
        return format(String.format("%s %s", type, node));
    }
}
