package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class FileContentLoader implements SimulatorService.IoTask {
    public final EditTextFileActivity editor;

    @Override
    public final void run() throws IOException {
        EditTextFileActivity editTextFileActivity = this.editor;
        String readText = TextUtil.readText(editTextFileActivity.openContentsStream(), "UTF-8");
        if (readText.contains("\uFFFD")) {
            readText = TextUtil.readText(editTextFileActivity.openContentsStream(), "ISO-8859-1");
        } else if (readText.contains("\u0000")) {
            readText = TextUtil.readText(editTextFileActivity.openContentsStream(), "UTF-16");
            if (readText.contains("\u0a00")) {
                readText = TextUtil.readText(TextUtil.swapBytePairs(editTextFileActivity.openContentsStream()), "UTF-16");
            }
        }
        editTextFileActivity.runOnUiThread(new EditTextFileShower(editTextFileActivity, readText));
    }

    public FileContentLoader(EditTextFileActivity editTextFileActivity) {
        this.editor = editTextFileActivity;
    }
}
