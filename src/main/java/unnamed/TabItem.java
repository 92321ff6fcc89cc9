package unnamed;

public class TabItem {
    private String label;
    private int index;

    /**
     * The default item has index -1 and an empty label rather than null.
     */
    public TabItem() {
        setIndex(-1);
        setLabel("");
    }

    public TabItem(int index, String label) {
        setIndex(index);
        setLabel(label);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
