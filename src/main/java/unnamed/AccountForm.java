/*
 * Builds a data-entry form whose fields and confirm action are chosen by the mode string passed to
 * the constructor: "stRstU", "stRstP", "sChange" and "cGm" each append their own input fields and
 * attach a matching LifecycleHooks action. Pressing confirm or back hides the form, returning the
 * display to the game canvas, and then calls the action's onShow3 or onHide2. Actions that reject
 * input show the form again themselves. Callers can also add clickable icon options that type
 * preset text into an input field.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Hashtable;

public final class AccountForm extends Form implements EventHandler, StyleTarget {

	/**
	 * Shared by every form instance. Its type 4 is also what applyStyle matches for confirm.
	 */
	public static final Command confirmCommand = new Command("确定", 4, 1);
	
	private static Command selectCommand = new Command("选择", 8, 1);
	
	private final Command backCommand = new Command("返回", 2, 1);
	
	/**
	 * Matches optionTexts by index: the option at position i inserts optionTexts[i].
	 */
	IconTextView[] options;
	
	private String[] optionTexts;
	
	private TextInputField inputItem;
	
	/**
	 * Stays false until setOptions succeeds, so clicks arriving before that are ignored.
	 */
	private boolean hasOptions = false;
	
	/**
	 * A null or unrecognised mode adds no fields and sets no listener; the form still gets both
	 * commands.
	 */
	public String mode;
	
	private LifecycleHooks listener;

	public AccountForm(final String title) {
		// With a null mode no branch matches, so a listener must be supplied later through
		// setListener.
		this(null, title);
	}

	public AccountForm(final String mode, final String title) {
		super(title, (byte) 0);
		new Hashtable();
		this.mode = mode;
		final MainCanvas ui = MainMIDlet.gameEngine;
		if("stRstU".equals(this.mode)) {
			String accountLabel;
			if(MainMIDlet.channel.startsWith("027")) {
				accountLabel = "输入账号（推荐使用QQ号与手机号码，账号长度为1-20位的数字、英文组合）,   TY#";
			} else {
				if(MainMIDlet.isSpecialChannel()) {
					accountLabel = "帐号(只能为字母、数字,长度6～16位,不能有空格),";
				} else {
					accountLabel = "输入账号（推荐使用QQ号与手机号码，账号长度为1-20位的数字、英文组合）";
				}
			}

			final TextInputField accountField = new TextInputField(accountLabel, null, 20, 0);
			final TextInputField passwordField = new TextInputField("密码(6～12位)", null, 12, 65536);
			this.append(accountField);
			this.append(passwordField);
			// This is a one-element array so the action can reach the slot. The slot stays null on
			// special channels, and RegisterAction only reads it under the same channel test.
			final TextInputField[] secondPasswordFields = new TextInputField[1];
			if(!MainMIDlet.isSpecialChannel()) {
				secondPasswordFields[0] = new TextInputField("二级密码6～12位，身份确认时使用，注册后不可修改", null, 12, 65536);
				this.append(secondPasswordFields[0]);
			}

			// The phone field is always built and handed to RegisterAction, even on channels where
			// it is not appended.
			final TextInputField phoneField = new TextInputField("手机号码", null, 16, 2);
			if(MainMIDlet.isSpecialChannel() || MainMIDlet.channel.startsWith("027")) {
				this.append(phoneField);
			}

			// Each branch shows the form itself before wiring its listener; the unmatched case
			// never calls setShown.
			this.setShown(true);
			this.listener = new RegisterAction(this, accountField, ui, passwordField, secondPasswordFields, phoneField);
		} else if("stRstP".equals(this.mode)) {
			final TextInputField roleNameField = new TextInputField("角色名:", null, 6, 0);
			this.append(roleNameField);
			this.setShown(true);
			this.listener = new CreateRoleAction(this, roleNameField, ui);
		} else if("sChange".equals(this.mode)) {
			final TextInputField countField = new TextInputField("转换数目", null, 3, 2);
			this.append(countField);
			this.append("将飞趣宝1比1转化为可流通的金条（金条也可购买飞趣宝道具）。");
			this.setShown(true);
			this.listener = new ConvertGoldAction(this, countField, ui);
		} else if("cGm".equals(this.mode)) {
			final TextInputField contentField = new TextInputField("内容:", "", 60, 0);
			this.append(contentField);
			this.append("请将您的问题和对游戏的建议填写在上面的文本框内（最多发送60个字！）然后点击“确定”，我们会以邮件"
					+ "的形式回复您，谢谢您的支持！");
			this.setShown(true);
			this.listener = new ContentSubmitAction(this, contentField, ui);
		}
		this.addCommand(AccountForm.confirmCommand);
		this.addCommand(this.backCommand);
		this.setHost(this);
	}

	public final void setListener(final LifecycleHooks listener) {
		this.listener = listener;
	}

	// appends the chosen option's text to the input field while it still fits
	@Override
	public final void handle(final ClickEvent event) {
		if(this.hasOptions) {
			int index = 0;
			while(true) {
				if(index >= this.options.length) {
					return;
				}
				// The loop does not stop at a match, and text that would overflow is silently
				// dropped: with max length 20 and current length 18, a 3-character option gives 21
				// > 20, so nothing is added.
				if(this.options[index].equals(event)) {
					if(this.inputItem.getLength() + this.optionTexts[index].length() <= this.inputItem.getMaxLength()) {
						if(this.inputItem.getText() == null) {
							this.inputItem.setText(this.optionTexts[index]);
						} else {
							this.inputItem.setText(this.inputItem.getText() + this.optionTexts[index]);
						}
					}
				}

				++index;
			}
		}
	}

	public final void setOptions(final TextInputField input, final Image[] icons, final String[] texts) {
		// Null arrays or arrays of different lengths leave the form untouched.
		if(icons == null || (texts == null || icons.length != texts.length)) {
		} else {
			this.optionTexts = texts;
			this.options = new IconTextView[icons.length];
			int index = 0;
			while(true) {
				if(index >= icons.length) {
					// The target field and flag are set only after every option has been appended
					// and wired to this handler.
					this.inputItem = input;
					this.hasOptions = true;
					return;
				}
				this.options[index] = new IconTextView("", icons[index], texts[index]);
				this.options[index].setHandler(((EventHandler)this));
				this.options[index].setCommand(AccountForm.selectCommand);
				this.append(this.options[index]);
				++index;
			}
		}
	}

	public final void setShown(final boolean shown) {
		try {
			if(shown) {
				// Switches the active scene: either this form, or the game canvas when hiding.
				SceneManager.install(MainMIDlet.instance).setCurrent(((Node)this));
			} else {
				SceneManager.install(MainMIDlet.instance).setCurrent((Node) MainMIDlet.gameEngine);
			}

			// Yielding twice lets other threads run after the scene switch; any failure is only
			// printed.
			Thread.yield();
			Thread.yield();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void applyStyle(final Command command) {
		try {
			// A command counts as confirm by identity or by type 4, and as back by identity or by
			// type 2. The form is hidden before the listener runs, so a failed validation must
			// call setShown(true) to bring it back.
			if(command == AccountForm.confirmCommand || command.getType() == 4) {
				this.setShown(false);
				if(this.listener != null) {
					this.listener.onShow3();
				}
			} else if(command == this.backCommand || command.getType() == 2) {
				this.setShown(false);
				if(this.listener != null) {
					this.listener.onHide2();
				}
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Re-adds the same confirm and back commands that the constructor adds.
	 */
	public final void addCommands() {
		this.addCommand(AccountForm.confirmCommand);
		this.addCommand(this.backCommand);
	}

	// append under the names the role and trade screens use.
	public final int setField(final ClickEvent item) {
		return this.append(item);
	}

	public final int setHint(final String text) {
		return this.append(text);
	}

	public final int addField(final ClickEvent item) {
		return this.append(item);
	}

	public final int addField(final String text) {
		return this.append(text);
	}
}
