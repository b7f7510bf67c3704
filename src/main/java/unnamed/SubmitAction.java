/*
 * Sends a form's text fields to the server when the form is confirmed. onShow3 reads every input
 * and stops with an error on the first empty one. It then switches the session screen, builds a
 * packet body whose layout depends on mainCode and subCode, sends it with pages[0] as handler, and
 * marks the panel finished. onHide2 only switches the screen and finishes the panel. All session,
 * screen and connection access goes through the static ScriptAction.sessionRef.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;

final class SubmitAction implements LifecycleHooks {
    /**
     * fieldCount is how many of inputs are read, and param heads or starts each packet body.
     */
    private final ScriptAction panel;
    private final int fieldCount;
    private final TextInputField[] inputs;
    private final byte mainCode;
    private final byte subCode;
    private final String param;

    SubmitAction(ScriptAction panel, int fieldCount, TextInputField[] inputs, byte mainCode, byte subCode, String param) {
        this.panel = panel;
        this.fieldCount = fieldCount;
        this.inputs = inputs;
        this.mainCode = mainCode;
        this.subCode = subCode;
        this.param = param;
    }

    @Override
    public final void onShow3() throws IOException {
        // An empty field shows the form again with an error; nothing is sent and the panel is not
        // finished.
        String[] values = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            // Each input's owner is cast to AccountForm, so every field must belong to one.
            values[i] = inputs[i].getText();
            if (values[i].equals("")) {
                ((AccountForm) inputs[i].owner).setShown(true);
                ScriptAction.sessionRef.showError("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
                values[i] = "";
                return;
            }
        }
        // The screen switch comes before the line-break checks, so a message rejected there still
        // leaves this screen set.
        ScriptAction.sessionRef.setScreen(new int[]{2, 30});
        switch (mainCode) {
            case 0x0C:
                switch (subCode) {
                    case 0x0C:
                        // A message here may hold at most three line breaks. A fourth shows an
                        // error and returns without sending anything or finishing the panel.
                        if (MainMIDlet.countOccurrences(values[0], "\n") > 3) {
                            ScriptAction.sessionRef.showError("\u60A8\u8F93\u5165\u683C\u5F0F\u9519\u8BEF,\u4E00\u6761\u4FE1\u606F\u4E2D\u4E0D\u80FD\u8F93\u5165\u8D85\u8FC73\u4E2A\u6362\u884C");
                            values[0] = "";
                            return;
                        }
                        PacketBuffer dos = new PacketBuffer();
                        // Body: param, then the message, both as UTF strings.
                        dos.output.writeUTF(param);
                        dos.output.writeUTF(values[0]);
                        Packet pk = new Packet(mainCode, subCode, ScriptAction.sessionRef.player.id, dos);
                        pk.handler = ScriptAction.sessionRef.pages[0];
                        pk.ready = false;
                        ScriptAction.sessionRef.connection.send(pk);
                }
                // Any other subCode under 0x0C sends nothing, but the panel is still marked
                // finished.
                break;
            case 0x18:
                switch (subCode) {
                    case 0x01:
                        PacketBuffer dos = new PacketBuffer();
                        // param must be a decimal integer here, or Integer.parseInt throws
                        // NumberFormatException out of onShow3 before anything is sent. Body:
                        // param as an int, the field count, then each value.
                        dos.output.writeInt(Integer.parseInt(param));
                        dos.output.writeInt(fieldCount);
                        for (int i = 0; i < fieldCount; i++)
                            dos.output.writeUTF(values[i]);
                        Packet pk = new Packet(mainCode, subCode, ScriptAction.sessionRef.player.id, dos);
                        pk.handler = ScriptAction.sessionRef.pages[0];
                        pk.ready = false;
                        ScriptAction.sessionRef.connection.send(pk);
                        break;
                    case 0x04:
                        if (MainMIDlet.countOccurrences(values[0], "\n") > 3) {
                            ScriptAction.sessionRef.showError("\u60A8\u8F93\u5165\u683C\u5F0F\u9519\u8BEF,\u4E00\u6761\u4FE1\u606F\u4E2D\u4E0D\u80FD\u8F93\u5165\u8D85\u8FC73\u4E2A\u6362\u884C");
                            values[0] = "";
                            return;
                        }
                        dos = new PacketBuffer();
                        dos.output.writeUTF(param);
                        dos.output.writeUTF(values[0]);
                        // Script arguments from index fieldCount + 5 onward are appended as
                        // strings; with one field, that is arguments 6 and up.
                        for (int i = fieldCount + 5; i < panel.args.size(); i++) {
                            dos.output.writeUTF(panel.args.elementAt(i).toString());
                        }
                        pk = new Packet(mainCode, subCode, ScriptAction.sessionRef.player.id, dos);
                        pk.handler = ScriptAction.sessionRef.pages[0];
                        pk.ready = false;
                        ScriptAction.sessionRef.connection.send(pk);
                        // Only this case also clears all screens after sending.
                        Screen.clearAll();
                }
                // Under 0x18, subCodes other than 0x01 and 0x04 send nothing.
                break;
            default:
                // Default body: param as a UTF string, the field count, then each value.
                PacketBuffer dos = new PacketBuffer();
                dos.output.writeUTF(param);
                dos.output.writeInt(fieldCount);
                for (int i = 0; i < fieldCount; i++)
                    dos.output.writeUTF(values[i]);
                Packet pk = new Packet(mainCode, subCode, ScriptAction.sessionRef.player.id, dos);
                pk.handler = ScriptAction.sessionRef.pages[0];
                pk.ready = false;
                ScriptAction.sessionRef.connection.send(pk);
        }
        panel.finished = true;
    }

    @Override
    public final void onHide2() {
        // Cancelling only switches the screen; nothing is sent.
        ScriptAction.sessionRef.setScreen(new int[]{2, 30});
        panel.finished = true;
    }
}
