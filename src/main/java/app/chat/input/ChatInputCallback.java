/*
 * Declares the mode callback, the action and mode enums, and the empty host marker used by the
 * input classes.
 */
package app.chat.input;

public interface ChatInputCallback {

	void onModeChanged(InputMode mode);

	enum InputAction {
		ATTACH,
		CAMERA,
		CREATE_POLL,
		SEND_MSG,
		TYPING,
	}

	enum InputMode {
		NORMAL,
		MESSAGE,
		INFORMATION
	}

	interface InputHost {

	}
}
