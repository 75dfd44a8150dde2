package rw.mopay.school_canteen.models;

/**
 * An id with the text shown for it, such as a student category in RegisterActivity's spinner.
 */
public class DualData {
    private final int id;
    private final String text;

    public DualData(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
