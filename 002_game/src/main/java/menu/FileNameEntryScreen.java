package menu;

/**
 * A string entry screen restricted to characters allowed in file names.
 **/
public class FileNameEntryScreen extends StringEntryScreen {
    public FileNameEntryScreen (MenuMan menuMan, String title, String defaultFname, StringAction okAction, MenuAction cancelAction) {
        // Sets a 36 character limit and allows only FILE_NAME_CHARS.
        super(menuMan, title, defaultFname, okAction, cancelAction, 36, FILE_NAME_CHARS);
    }
}
