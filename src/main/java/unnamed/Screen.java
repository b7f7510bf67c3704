/*
 * Keeps one shared stack of named screens and sends drawing, key presses and text commands to
 * them. push and pushNew add a screen, fill in default navigation values and command strings, hand
 * the navigation triple to the game engine, and then run the screen's opening logic. remove,
 * removeByName and clearStack take screens off, run their closing logic and re-apply the
 * navigation of whatever is now on top. Commands such as "setScrn(Menu)" are split by parseCommand
 * and splitArgs and run by dispatchAction, which handles stack actions itself and offers the rest
 * to each stacked screen from the top down. Per-screen drawing, key, opening and closing behaviour
 * is chosen by comparing screenName with fixed names and calling DepotMenu, TradeScreen or the
 * player.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance carries a name, a property table, three navigation integers (level, index, tab)
 * sent to the engine as one array, and up to three command strings bound to keys. The static stack
 * is shared by all instances, and its last element is the top. savedState holds the engine's
 * command data from the moment the stack first becomes non-empty until it empties again.
 */
public class Screen {
    //仅用于取得本类的 Class, 以便在栈中按类型查找场景.
    private static Screen instance = new Screen();
    //游戏引擎.
    protected static MainCanvas game = MainMIDlet.gameEngine;
    //各界面的绘制与按键处理.
    protected static DepotMenu screens = DepotMenu.getInstance();
    //场景属性.
	private Hashtable props = new Hashtable();
	/** 为 false 时 findActiveByClass 不返回此场景 */
	private boolean active = true;
	/** 场景的名称或标识 */
	public String  screenName;
	/** 窗口栈 */
	public static Vector stack = new Vector();
	/** 第一个窗口入栈前的命令数据, 栈清空后恢复 */
	private static int[] savedState = null;

    /** 导航状态, 由 applyState 交给游戏引擎 */
    protected int navLevel;
    /** 导航状态, 由 applyState 交给游戏引擎 */
    protected int navIndex;
    /** 导航状态, 由 applyState 交给游戏引擎 */
    protected int navTab;

    /** 按键 256/8388608 执行的命令, 为空时按 8192 处理 */
    protected String enterCmd;
    /** 按键 8192 执行的命令 */
    protected String menuCmd;
    /** 按键 16384 执行的命令 */
    protected String exitCmd;

    //无名称的场景对象.
    protected Screen() {
    }

	/**
	 * Only the name is stored; the navigation fields stay 0, so push replaces them with its
	 * defaults.
	 */
	public Screen(String name) {
        screenName = name;
    }

    //功能: 从栈顶开始查找指定类型且仍可用的窗口.
    public static Screen findActiveByClass(Class cls) {
        // Returns null on an empty stack. Otherwise it scans from the top down and compares
        // classes with ==, so a subclass instance never matches its parent class; screens with
        // active false are skipped and the first match wins.
        if (isEmpty()) return null;
        for (int i = stack.size(); --i >= 0;) {
            Screen scr = (Screen) stack.elementAt(i);
            if (scr.getClass() == cls  &&  scr.active) {
                return scr;
            }
        }
        return null;
    }
    
    //功能: 找到堆栈中指定标识的窗口对象.
    public static Screen findByName(String name) {
    	// Searches from the top down, so when two screens share a name the most recently pushed
    	// one is returned. name must be non-null because equals is called on it; a screen whose
    	// screenName is null never matches.
    	for (int i = stack.size(); --i >= 0;) {
        	Screen scr = (Screen) stack.elementAt(i);
            if (name.equals(scr.screenName)) {
                return scr;
            }
        }
    	return null;
    }

    //生成 sendPt(...) 命令字符串, Integer 参数原样写入, 其余参数加引号.
    public static String buildSendPt(boolean packet, int packetID, int relay, Object[] packetField) {
        // Example: buildSendPt(true, 5, 2, new Object[]{new Integer(7), "ab"}) yields
        // sendPt(true,5,2,7,"ab"), and a null packetField yields sendPt(true,5,2). Elements are
        // written with toString, so none may be null.
        StringBuffer ALL = new StringBuffer("sendPt");
        ALL.append("(");
        ALL.append(packet);
        ALL.append(",");
        ALL.append(packetID);
        ALL.append(",");
        ALL.append(relay);

        if(packetField != null){
        	for(int i=0; i<packetField.length; i++){
        		ALL.append(",");
        		// Only Integer instances stay unquoted; other number types get quotes, and
        		// sendMessage then writes them as UTF strings instead of ints.
        		if(packetField[i] instanceof Integer){
        			ALL.append(packetField[i].toString());
        		}else{
        			ALL.append("\"");
        			ALL.append(packetField[i].toString());
        			ALL.append("\"");
        		}
        	}
        }

        ALL.append(")");
        return ALL.toString();
    }

    //创建并显示一个消息对话框.
    public static AccountForm newDialog(String title, String text) {
        // The dialog is made visible through setShown; newDialog itself does not touch the screen
        // stack.
        AccountForm form = new AccountForm(title, text);
        form.setShown(true);
        return form;
    }

    //关闭最顶端的窗口.
    private static void closeTop() {
        // Does nothing on an empty stack; otherwise it goes through remove, so the top's onClose
        // and the navigation refresh both run.
        Screen scr = peek();
        if (scr != null) {
            remove(scr);
        }
    }

    /**进入一个已经实例化的窗口.*/
    public static synchronized void push(Screen scr) {
            // A screen whose isClosable returns false is ignored entirely: it is not stacked, no
            // state is applied and onOpen is not called. The base class always returns true, so
            // only overriding subclasses can be refused.
            if (scr.isClosable()) {
                //如果栈中不存在任何窗口表示加入第 1 个窗口.
                if (isEmpty()) {
                    // Saved only for the first screen, so that when the stack becomes empty again
                    // notifyTop can put back the command data as it was before any screen opened.
                    savedState = game.commands;
                }
                stack.addElement(scr);
                try {
					// Zero means unset. An unset level becomes 1, and an unset index becomes 24
					// together with "!back" as the key 16384 command. Values set before push are
					// kept.
					if( scr.navLevel == 0 ){
	                    scr.navLevel = 1;
					}

					if( scr.navIndex == 0 ){
						scr.navIndex = 24;
						scr.exitCmd = "!back";
					}

                    // The name-specific overrides run after the defaults and win over them.
                    // Example for "sFriends" from pushNew: level 0→1→3, index 0→24, tab 34,
                    // exitCmd "!back", giving {3, 24, 34}. "sysHelp" ends as {1, 0, 0} with
                    // "!back" as both menu and exit command.
                    if ("rTask".equals(scr.screenName)){
	                    scr.navLevel = 0;
						scr.navIndex = 0;
						scr.exitCmd = "!back";
                    }else if("stSetting".equals(scr.screenName)){
						scr.menuCmd = "!back";
					}else if("rKyeff".equals(scr.screenName)){
	                    scr.navLevel = 0;
					}else if("sQuery".equals(scr.screenName)){
						scr.navLevel = 0;
					}else if("sHelp".equals(scr.screenName)){
						scr.navLevel = 0;
					}else if("sFriends".equals(scr.screenName)){
						scr.navLevel = 3;
						scr.navTab = 34;
					}else if("sBlackName".equals(scr.screenName)){
						scr.navTab = 34;
					}else if("sysHelp".equals(scr.screenName)){
						scr.navLevel = 1;
						scr.menuCmd = "!back";
						scr.navIndex = 0;
					}else if( "tPlayer".equals(scr.screenName) ){
						scr.navTab = 33;
					}
                } finally {
					// Placed in finally so the engine receives this screen's navigation even if
					// the block above throws. It runs before onOpen, so the opening logic sees the
					// new navigation already applied.
					scr.applyState();
                }
                // The screen is already on the stack here, so its opening logic can find it with
                // peek or findByName.
                scr.onOpen();
            }
    }

    //判断 scr1 是否比 scr2 先入栈.
    private static boolean isFirstBefore(Screen scr1, Screen scr2) {
        // Walks from the bottom, so true means scr1 lies below scr2. If neither screen is found
        // the result is false.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.elementAt(i) == scr1) {
                return true;
            }
            if (stack.elementAt(i) == scr2) {
                return false;
            }
        }
        return false;
    }

    /**创建并初始化一个窗口.进入场景.**/
    public static synchronized Screen pushNew(String name) {
        // Always builds a plain Screen, so all of its behaviour comes from the name tests in
        // onMessage, onKey, onOpen and onClose.
        Screen scr = new Screen(name);
        push(scr);
        return scr;
    }

    //退出指定的窗口对象.
	public static synchronized void remove(Screen scr) {
        new StringBuffer().append("rm_id===").append(scr.screenName).append(",").
                append(stack.size()).toString();
		// removeElement returns false for a screen not on the stack, so removing the same screen
		// twice calls onClose only once and leaves navigation untouched.
		if( stack.removeElement(scr) ){
            scr.onClose();
            // Re-applies the navigation of the new top, and restores the saved command data if the
            // stack has just emptied.
            notifyTop();
		}
    }

    //执行指定的动作(action)
    public static boolean dispatchAction(String action, String[] params) {
        // isForms records whether some handler took the action and becomes the return value.
        boolean isForms = false;
        new StringBuffer().append("action = ").append(action).toString();
        // The first chain handles stack actions. "addForm" leaves isForms false, so after the
        // dialog is shown the same action is still offered to the stacked screens.
        if ("!back".equals(action)) {
            closeTop();
            isForms = true;
        } else if ("setScrn".equals(action)) {//切换场景
            replaceWith(params[0]);
            isForms = true;
        } else if ("addScrn".equals(action)) {//添加场景
            // The new screen is asked first, with the same action and params. Its onOpen has
            // already run inside push, and the base onAction returns true for every "addScrn", so
            // a plain Screen always ends the dispatch here.
            Screen scr = pushNew(params[0]);
            isForms = scr.onAction(action, params);
        } else if ("addForm".equals(action)) {//弹出对话框
            newDialog(params[0], params[1]);
        }

        // A separate if chain whose names do not overlap the first. params is null when the
        // command had no parentheses, so "rmvScrn" alone closes the top, while "rmvScrn(rTask)"
        // closes the topmost "rTask".
        if ("rmvScrn".equals(action)) {//关闭场景
            if (params == null) {//关闭当前场景.
                closeTop();
            } else {//关闭指定场景
                removeByName(params[0]);
            }
            isForms = true;
        } else if ("clnScrn".equals(action)) {//清空场景
            clearStack();
            isForms = true;
        }else if ("runSpt".equals(action)) {
            isForms = true;
        }else if ("crtrunSpt".equals(action)) {
            // params[0] and params[1] build the queue, params[2] is skipped, and params[3] onward
            // are posted as arguments. Example: crtrunSpt(q,m,x,a,b) posts "m" with [a, b].
            TaskQueue taskQueue = new TaskQueue(params[0], new ItemMenu(params[1]));
            Vector vecParam = new Vector();
            for (int i = 3; i < params.length; i++) vecParam.addElement(params[i]);
            taskQueue.post(params[1], vecParam);
            isForms = true;
        }else if ("!exit".equals(action)) {
            MainCanvas.shutdown();
            isForms = true;
       	}else if ("new".equals(action)) {
            // "new" does the same shutdown as "!exit" and then also calls MainMIDlet.cleanUp.
            MainCanvas.shutdown();
            MainMIDlet.cleanUp();
            isForms = true;
        }

        // Unhandled actions go to each stacked screen, top first, until one returns true. An
        // exception from one screen is swallowed so lower screens still get their turn. "sendPt"
        // reaches the screens this way, and the top screen sends it through sendMessage.
        if (!isForms) {
            Vector stack = Screen.stack;
            for (int i = stack.size(); --i >= 0;){
                try {
                    if (((Screen) stack.elementAt(i)).onAction(action, params)) {
                        isForms = true;
                        break;
                    }
                } catch (Exception e) { }
            }
        }
        return isForms;
    }

    //绘制指定的窗口.
    public static void dispatchMessage(GraphicsBase g) {
        // Nothing is drawn on an empty stack.
        if (isEmpty()){
        	return;
		}

        try {
            // At most two screens are drawn: the topmost active plain Screen and the topmost
            // active screen of TaskWidget.instance's class. If the plain one lies lower, it is
            // drawn first and the other is painted over it; otherwise only the plain one is drawn.
            // Exceptions while drawing do not reach the caller.
            Screen scr1 = findActiveByClass(instance.getClass());
            Screen scr2 = findActiveByClass(TaskWidget.instance.getClass());
            if (scr1 != null  &&  scr2 != null) {
                if (isFirstBefore(scr1, scr2)) {
                    scr1.onMessage(g);
                    scr2.onMessage(g);
                } else {
                    scr1.onMessage(g);
                }
            } else if (scr1 != null) {
                scr1.onMessage(g);
            } else if (scr2 != null) {
                scr2.onMessage(g);
            }
        } catch (Exception ex) {
        }
    }

    //清除场景
	public static void removeByName(String name) {
        // Removes only the topmost screen with this name; earlier screens with the same name stay
        // on the stack.
        Screen scr = findByName(name);
        if (scr != null) {
            remove(scr);
        }
    }

    //先交给已打开的场景处理按键; 未处理且按键为 16384 时关闭栈顶窗口.
    public static boolean handleKey(int key) {
        // An empty stack takes no keys, so even 16384 closes nothing.
        if (isEmpty()) return false;

        try {
            // The key order mirrors drawing. When the TaskWidget-class screen is above the plain
            // one, it gets the key first and the plain screen second; otherwise only the plain
            // screen is asked. An exception from onKey is swallowed and counted as unhandled.
            Screen scr1 = findActiveByClass(instance.getClass());
            Screen scr2 = findActiveByClass(TaskWidget.instance.getClass());
            if (scr1 != null  &&  scr2 != null) {
                if (isFirstBefore(scr1, scr2)) {
                    if (scr2.onKey(key)) return true;
                    if (scr1.onKey(key)) return true;
                } else {
                    if (scr1.onKey(key)) return true;
                }
            } else if (scr1 != null) {
                if (scr1.onKey(key)) return true;
            } else if (scr2 != null) {
                if (scr2.onKey(key)) return true;
            }
        } catch (Exception ex) {
        }

        // runCmd reports 16384 as handled for every plain Screen, so this branch is reached only
        // when no active plain Screen was found or its onKey threw. It then closes the top screen
        // whatever its class.
        if (key == 16384  &&  peek() != null) {
            remove(peek());
            return true;
        } else {
            return false;
        }
    }
    //判断栈中是否存在这个指定的场景.
    public static boolean containsName(String name) {
        for (int i = 0; i < stack.size(); i++) {
            if (((Screen) stack.elementAt(i)).screenName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    //清空已有的堆栈中对象全部退出.并创建新的场景对象.
    private static synchronized Screen replaceWith(String name) {
        // The old screens are closed before the new one is pushed. The new screen is therefore the
        // first on the stack again, and savedState is taken afresh from the command data that
        // clearStack just restored.
        clearStack();
        return pushNew(name);
    }

    //功能: 判断当前场景对象栈是否为空.
    public static synchronized boolean isEmpty() {
        return stack.size() == 0;
    }
    //清除整个堆栈中所有窗口对象.
    public static void clearAll() {
        clearStack();
    }

    //把收到的参数如 onEvent(a,b,c) 经过分割后为 位置0 对应 onEvent, 位置1 对应 a,b,c 字符串.
    private static String[] parseCommand(String cmd) {
        // Example: "setScrn(Menu)" gives ["setScrn", "Menu"] and "!back" gives ["!back", null].
        // "f(a(b))" uses the last ')' and gives ["f", "a(b)"]. "f()" gives ["f", ""], not null.
        String[] arr = new String[2];
        int left = cmd.indexOf('(');
        arr[0] = cmd.substring(0, (left == -1) ? cmd.length() : left);
        int right = cmd.lastIndexOf(')');
        if (left != -1  &&  right != -1) {
            arr[1] = cmd.substring(left + 1, right);
        }
        return arr;
    }

    /**返回栈顶窗口, 栈为空时返回 null.*/
    public static Screen peek() {
        if (isEmpty()) return null;
        return ((Screen) stack.elementAt(stack.size() - 1));
    }
    //把接收到的参数经过分割后返回对象 a,b,c 数组对象.
    private static String[] splitArgs(String params) {
        // A null argument string stays null, which lets dispatchAction tell "rmvScrn" apart from
        // "rmvScrn(name)". The comma splitting itself is done by MainMIDlet.split.
        if (params == null) {
            return null;
        }
        return MainMIDlet.split(params, ",");
    }
  //清除所有已创建的窗口对象.
  private static synchronized void clearStack() {
      if (isEmpty()) return;
      // Removes from the top down, calling onClose before each removal and notifyTop after it.
      // Each intermediate top therefore re-applies its navigation in turn, and the final removal
      // restores savedState.
      for (int i = stack.size(); --i >= 0;) {
          Screen screen = (Screen) stack.elementAt(i);
          screen.onClose();
          stack.removeElementAt(i);
          notifyTop();
      }
  }
	//窗口出栈后刷新导航状态; 栈空时恢复保存的命令数据.
  	private static void notifyTop() {
       // The restore happens only when the stack has just become empty and a snapshot exists.
       if (isEmpty() && savedState != null) {
           game.commands = savedState;
       }
        try{
            // Picks whichever of the two tracked screens is higher and sends its navigation to the
            // engine, using the same choice as dispatchMessage and handleKey.
            Screen scr1 = findActiveByClass(instance.getClass());
            Screen scr2 = findActiveByClass(TaskWidget.instance.getClass());
            if (scr1 != null  &&  scr2 != null) {
                if (isFirstBefore(scr1, scr2)) {
					scr2.applyState();
                } else {
					scr1.applyState();
                }
            } else if (scr1 != null) {
				scr1.applyState();
            } else if (scr2 != null) {
				scr2.applyState();
            }
        } catch (Exception ex) {
        }

		// Clearing the snapshot after the restore lets the next first push take a new one.
		if( isEmpty() ){
			savedState = null;
		}
	}
    private void applyState() {
    	// The array order is level, index, tab; restoreState reads the same order.
    	game.setNavigation(new int[]{this.navLevel, this.navIndex, this.navTab});
    }
    
    /**
     * 返回一个属性对象
     */
    public final Object getProp(Object key) {
        // Returns null for an unknown key; a null key throws, as Hashtable does not accept one.
        return props.get(key);
    }

    /**
     * 设置菜单命令以及按键 256/8388608 执行的命令
     */
    public final void setOnShow(int cmdType, String cmdName) {
        // The same cmdName becomes both enterCmd and menuCmd, so keys 256, 8388608 and 8192 run
        // one command; navTab is reset to 0.
        setShowCmd(cmdType, cmdName);
        this.navTab = 0;
        this.enterCmd =cmdName;
    }

   /**
     * 为当前窗口设置一个属性对象
     */
    public final void setProp(Object key, Object value) {
        // Hashtable throws on a null key or value, so a property cannot be cleared by storing
        // null.
        props.put(key, value);
    }

    public final void restoreState(int[] values) {
        // values needs at least three elements, in the level, index, tab layout that applyState
        // sends. The engine sees these values only when this screen next has applyState run, on
        // push or when it becomes the top.
        this.navLevel = values[0];
        this.navIndex = values[1];
        this.navTab = values[2];
    }

    /**
     * 按场景名称绘制界面.
     */
    public boolean onMessage(GraphicsBase g) {
        // Picks one drawing routine by exact name; an unmatched name draws nothing. The result is
        // always true, and dispatchMessage ignores it.
        if ("Menu".equals(screenName)) {
            screens.paint(g);
        } else if ("rState".equals(screenName)) {
            screens.paintOverlay(g);
        }else if ("rHorse".equals(screenName)) {
            screens.paintPetPanel(g);
        } else if ("rProp".equals(screenName)) {
            screens.paintStorage(g);
        } else if ("rDepot".equals(screenName)) {
            screens.drawWarehouse(g);
        } else if ("rTask".equals(screenName)) {
            screens.onEventAlt(g);
        } else if ("rSkill".equals(screenName)) {
            screens.onCommand(g);
        } else if ("rLabel".equals(screenName)) {
            screens.paintTitles(g);
        } else if ("rPstg".equals(screenName)) {
            screens.paintList(g);
        } else if ("rFrmt".equals(screenName)) {
            screens.drawFormationList(g);
		}else if( "sBuy".equals(screenName) ){
		    screens.drawPaidItems(g);
        }else if( "sVoucher".equals(screenName) ){
		    screens.paintCards(g);
		}else if( "cMail".equals(screenName) ){
		    screens.paintMailPanel(g);
		}else if( "cTY".equals(screenName) ){
		    screens.drawTreasure(g);
		}else if( "cFC".equals(screenName) ){
		    screens.paintSocialPanel(g);
		}else if( "stMap".equals(screenName) ){
		    screens.paintFrame(g);
		}else if( "stSetting".equals(screenName) ){
		    screens.openHome();
		}else if("tItem".equals(screenName)){
		    TradeScreen.getInstance().paint5(g);
		}else if("tSkill".equals(screenName)){
		    TradeScreen.getInstance().paintSkill(g);
        }else if("tFetch".equals(screenName)){
        	TradeScreen.getInstance().paintFetch(g);
        }else if("rKyeff".equals(screenName)){
		    screens.drawEffects(g);
		}else if("sQuery".equals(screenName)){
		    screens.drawAccounts(g);
		}else if("sHelp".equals(screenName)){
		    screens.drawGuide(g);
		}else if("sFriends".equals(screenName)){
		    screens.paint2(g);
		}else if("sBlackName".equals(screenName)){
		    screens.paintBlacklist(g);
		}else if("sGroup".equals(screenName)){
		    screens.paintTeamPanel(g);
		}else if("sTop".equals(screenName)){
	    	screens.paintRanking(g);
		}else if("sysHelp".equals(screenName)){
		   screens.paintHelp(g);
		}else if("sysQuit".equals(screenName)){
			screens.paintOverlay2(g);
		}else if("sCons".equals(screenName)){
		   screens.drawGoldGift(g);
        }else if("tmarriage".equals(screenName)){
        	TradeScreen.getInstance().paintMarriage(g);
		}else if("tNpc".equals(screenName)){
		    TradeScreen.getInstance().paintNpc(g);
		}else if("tRelive".equals(screenName)){
        	TradeScreen.getInstance().paintRelive(g);
		}else if("tFaction".equals(screenName)){
        	TradeScreen.getInstance().paintFaction(g);
		}else if("tSmith".equals(screenName)){
        	TradeScreen.getInstance().paintSmith(g);
		}else if( "tPlayer".equals(screenName) ){
        	TradeScreen.getInstance().paintPlayer(g);
		}else if( "tChecker".equals(screenName) ){
        	TradeScreen.getInstance().paintChecker(g);
		}else if( "sInvite".equals(screenName) ){
		   screens.paintPanel(g);
        }else if( "sysLL".endsWith(screenName) ){
		   screens.paintHint(g);
        }else if("flower".equals(screenName)){
        	screens.paintOverlay3(g);
        }else if("taskInfo".equals(screenName)){
        	game.player.paintTaskInfo(g);
        }else if("taskShow".equals(screenName)){
           screens.paintTaskShow(g);
        }
        return true;
    }

    //功能: 执行此场合特定的业务逻辑.
    public boolean onAction(String action, String[] params) {
        // For "addScrn", params[0] is the name of the screen that was just pushed, and params[1]
        // and params[2] carry its options.
        if ("sendPt".equals(action)) {
            return sendMessage(params);
        } else if ("addScrn".equals(action)) {
            if ("rState".equals(params[0])) {
                // Example: addScrn(rState,2) sets tab and state to 1 and sends the navigation {21,
                // 24, 32}, replacing what push applied a moment earlier. Values other than 1 to 3
                // change nothing.
                int menuIndex = Integer.parseInt(params[1]);
                switch (menuIndex) {
                    case 1 :
                        game.player.tab = 0;
                        game.player.state = 0;
                        break;
                    case 2 :
                        game.player.tab = 1;
                        game.player.state = 1;
                        MainMIDlet.gameEngine.setNavigation(new int[]{21, 24, 32});
                        break;
                    case 3 :
                        game.player.tab = 2;
                        game.player.state = 2;
                        MainMIDlet.gameEngine.setNavigation(new int[]{21, 24, 40});
                        break;
                }
            } else if ("rProp".equals(params[0])) {
                screens.resetSelection(Integer.parseInt(params[1]));
            } else if ("sBuy".equals(params[0])) {
              	new StringBuffer().append("SCREEN_SHOP_BUY==").append(params[1]).toString();
                try {
                    // A numeric params[1] sends nothing. Any other text is written as a UTF string
                    // into a packet with the bytes 8 and 9, with screens as its handler. A send
                    // failure is swallowed, and the branch still ends in the return true below.
                    Integer.valueOf(params[1]);
                } catch (Exception e){
                    try{
                        PacketBuffer buf = new PacketBuffer();
                        buf.output.writeUTF(params[1]);
                        Packet2 packet = new Packet((byte) 8, (byte)9, game.player.id, buf);
                        packet.handler = screens;
                        game.connection.send(packet);
                        return true;
                    }catch( Exception ex2 ){
                    }

                }
            }else if( "stSetting".equals(params[0]) ){
            	// Options 1 to 4 map to settingTab 0 to 3; other values keep the current tab.
            	int i = Integer.parseInt(params[1]);
				switch (i) {
					case 1 :
						game.settingTab = 0;
						break;
					case 2 :
						game.settingTab = 1;
						break;
					case 3 :
						game.settingTab = 2;
						break;
					case 4 :
						game.settingTab = 3;
						break;
				}
            }else if( "tItem".equals(params[0]) ){
            	// If a context already exists, onOpen has already set this screen up during push,
            	// so nothing is rebuilt. Otherwise push ran onOpen while the context was still
            	// null, and the context is created and opened here instead.
            	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
            	itemMenu.setActor(new ActorSprite());
            	// Each trade screen puts its own fixed packedValue on the actor; the constant
            	// differs per screen name.
            	itemMenu.actor.packedValue = 0x20;
            	TradeScreen.context = itemMenu;
            	TradeScreen.getInstance().openItem();

                // Only option 1 preselects the first entry, and a failure there is ignored.
                int i = Integer.parseInt(params[2]);
                switch (i) {
                	case 1:
                        try {
                            TradeScreen.getInstance().selectItem(0);
                        } catch (Exception e){
                        }
                        break;
                }

            }else if( "tSkill".equals(params[0]) ){
            	// Unlike the other trade branches, an existing context does not cause an early
            	// return. Setup is simply skipped, and the method still returns true.
            	if( TradeScreen.context == null ){
            		ItemMenu itemMenu = new ItemMenu(params[1]);
	            	itemMenu.setActor(new ActorSprite());
	            	itemMenu.actor.packedValue = 48;
	                itemMenu.data = new BagBlock(itemMenu.name);
	            	TradeScreen.context = itemMenu;
	                TradeScreen.getInstance().enter();
	                try {
	                    int i = Integer.parseInt(params[2]);
	                    switch (i) {
	                        case 1 : TradeScreen.getInstance().selectSkill(0); break;
	                        case 2 :
	                        	// Option 2 sets the menu index before selecting, so both agree on
	                        	// entry 2.
	                        	TradeScreen.getInstance().menu.selectedIndex = 2;
	                        	TradeScreen.getInstance().selectSkill(2); break;
	                    }
	                } catch (Exception ex2){
	                }
            	}
            }else if( "tFetch".equals(params[0]) ){
            	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
            	itemMenu.setActor(new ActorSprite());
            	itemMenu.actor.packedValue = 0x40;
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;

                try {
                    TradeScreen.getInstance().handleKeyOld();
                }catch( Exception ex2 ){
                }
			}else if( "tmarriage".equals(params[0]) ){
				if (TradeScreen.context != null) {
					return true;
				}

				ItemMenu itemMenu = new ItemMenu(params[1]);
				itemMenu.setActor(new ActorSprite());
				itemMenu.actor.packedValue = 0xb0;
                itemMenu.data = new BagBlock(itemMenu.name);
				TradeScreen.context = itemMenu;
		
                try {
                    TradeScreen.getInstance().initMarriage();
                }catch( Exception ex2 ){
                }
		    }else if( "tNpc".equals(params[0]) ){
		       	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
                itemMenu.setActor(new ActorSprite());
                itemMenu.actor.packedValue = 0x10;
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;
		
                try {
					TradeScreen.getInstance().clearState();
                }catch( Exception ex2 ){
                }
		    }else if( "tRelive".equals(params[0]) ){
      	      	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
                itemMenu.setActor(new ActorSprite());
                itemMenu.actor.packedValue = 0x80;
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;
		
                try {
					TradeScreen.getInstance().initRestoreMenu();
                }catch( Exception ex2 ){
                }
		    }else if( "tFaction".equals(params[0]) ){
                if( TradeScreen.context != null ){
                    return true;
                }

                ItemMenu itemMenu = new ItemMenu(params[1]);
                itemMenu.setActor(new ActorSprite());
                // Example: params[2] = "3" gives 3<<10 = 0xC00, which the mask 0xff00 keeps, so
                // packedValue = 0xC90. << binds tighter than &, so only the low six bits of the
                // number survive: 64 gives plain 0x90.
                itemMenu.actor.packedValue = (0x90) | (Integer.parseInt(params[2])<<10 & 0xff00);
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;
		
                try {
					TradeScreen.getInstance().initUpgradeMenu();
                }catch( Exception ex2 ){
                }
		    }else if( "tSmith".equals(params[0]) ){
       	     	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
                itemMenu.setActor(new ActorSprite());
                itemMenu.actor.packedValue = 0x60;
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;
		
                try {
					TradeScreen.getInstance().initSaleMenu();
					int i = Integer.parseInt(params[2]);
                }catch( Exception ex2 ){
                }
		    }else if( "tChecker".equals(params[0]) ){
      	      	if( TradeScreen.context != null ){
            		return true;
            	}

                ItemMenu itemMenu = new ItemMenu(params[1]);
                itemMenu.setActor(new ActorSprite());
                itemMenu.actor.packedValue = 0x50;
                itemMenu.data = new BagBlock(itemMenu.name);
                TradeScreen.context = itemMenu;
		
                try {
					TradeScreen.getInstance().initMenu();
                }catch( Exception ex2 ){
                }
		    }else if("sInvite".equals(params[0])){
		    	// Options 0, 1 and 2 map to switchState -1, 0 and 1.
		    	switch(Integer.parseInt(params[1])){
		        	case 0: screens.switchState(-1);break;
		        	case 1: screens.switchState(0);break;
		        	case 2: screens.switchState(1);break;
		        }
		    }
		    // Every "addScrn" counts as handled, whatever its name or options. Any other action
		    // returns false, so dispatchAction keeps looking.
		    return true;
	    }
        return false;
    }
    //按 sendPt 的参数组包并发送.
    public final boolean sendMessage(String[] params) {
        try {
            // Example: sendPt(true,5,2,7,"ab") from buildSendPt arrives as
            // ["true","5","2","7","\"ab\""]. reliable is true, the type bytes are 5 and 2, 7 is
            // written with writeInt, and ab is written with writeUTF.
            boolean reliable = "true".equals(params[0]);
            PacketBuffer buf = new PacketBuffer();
            for (int i = 3; i < params.length; i++) {
                // A field counts as a string only when it has a double quote at both ends;
                // anything else must parse as an int.
                if ('"' == params[i].charAt(0)  &&  '"' == params[i].charAt(params[i].length() - 1)) {
                    buf.output.writeUTF(params[i].substring(1, params[i].length() - 1));
                } else {
                    buf.output.writeInt(Integer.parseInt(params[i]));
                }
            }
            // When there is no player, the id sent is -1.
            Packet packet = new Packet(Byte.parseByte(params[1]), Byte.parseByte(params[2]), game.player == null ? -1 : game.player.id,buf);
            packet.ready = reliable;
            // A "listener" property must hold a PacketHandler, or the cast fails; without one the
            // game engine becomes the packet's handler.
            Object param = getProp("listener");
            if (param == null) {
				packet.handler = game;
            }else {
				packet.handler = (PacketHandler) param;
            }
			// Every failure, whether a bad number, an empty field, the cast or the send, is
			// swallowed, and true is returned regardless. dispatchAction therefore stops at the
			// first screen that sees a sendPt.
			game.connection.send(packet);
		} catch (Exception ex) {
		}
		return true;
	}
	//设置导航等级以及按键 8192 执行的命令.
	public final void setShowCmd(int cmdType, String cmdName) {
		this.navLevel = cmdType;
		this.menuCmd = cmdName;
	}

	/**
	 * push checks this first; the base class never refuses, so subclasses override it to keep a
	 * screen off the stack.
	 */
	public boolean isClosable() {
		return true;
	}
	public boolean onKey(int key) throws IOException {
	    // Most handlers report whether they used the key; when one does not, the chain ends
	    // without a match and the key reaches runCmd. rLabel, rPstg, rFrmt, tPlayer and taskShow
	    // always consume the key, while flower calls its handler and still passes the key on.
	    if ("Menu".equals(screenName)  &&  screens.handleKey(key)) {
			return true;
		}else if ("rState".equals(screenName)  &&  screens.handleStateKey(key)) {
			return true;
		}else if ("rProp".equals(screenName)  &&  screens.handlePropKey(key)) {
			return true;
		}else if ("rDepot".equals(screenName)  &&  screens.handleDepotKey(key)) {
			return true;
		}else if ("rHorse".equals(screenName)  &&  screens.handleHorseKey(key)) {
			return true;
        } else if ("rTask".equals(screenName)  &&  screens.handleTaskKey(key)) {
            return true;
        } else if ("rSkill".equals(screenName)  &&  screens.handleSkillKey(key)) {
            return true;
        } else if ("rLabel".equals(screenName)) {
            screens.handleLabelKey(key);
            return true;
        } else if ("rPstg".equals(screenName)) {
            DepotMenu.handlePstgKey(key);
            return true;
        } else if ("rFrmt".equals(screenName)) {
            screens.handleFormationKey(key);
            return true;
		}else if( "sBuy".equals(screenName)  &&  screens.handleBuyKey(key) ) {
	        return true;
		}else if( "sCons".equals(screenName)  &&  screens.handleConsKey(key) ) {
	        return true;
		}else if( "sVoucher".equals(screenName)  &&  screens.handleVoucherKey(key) ) {
	        return true;
		}else if( "cMail".equals(screenName)  &&  screens.handleMailKey(key) ) {
	        return true;
		}else if( "cTY".equals(screenName)  &&  screens.handleTreasureKey(key) ) {
	        return true;
		}else if( "cFC".equals(screenName)  &&  screens.handleSocialKey(key) ) {
	        return true;
		}else if( "stMap".equals(screenName)  &&  screens.handleMapKey(key) ) {
	        return true;
		}else if( "stSetting".equals(screenName)  &&  screens.handleSettingKey(key) ) {
	        return true;
		}else if("tItem".equals(screenName)){
		    if( TradeScreen.getInstance().handleItemKey(key) ){
		    	return true;
		    }
		}else if("tSkill".equals(screenName)){
		    if( TradeScreen.getInstance().handleKey9(key)) {
		    	return true;
		    }
        }else if("tFetch".equals(screenName)){
        	if( TradeScreen.getInstance().handleStateKey(key)) {
		    	return true;
		    }
		}else if("rKyeff".equals(screenName)  && screens.handleEffectsKey(key)){
	    	return true;
	    }else if("sQuery".equals(screenName) && screens.handleQueryKey(key)){
	    	return true;
	    }else if("sHelp".equals(screenName)&&screens.handleHelpKey(key)){
	    	return true;
	    }else if("sFriends".equals(screenName) && screens.handleFriendsKey(key)){
	    	return true;
	    }else if("sBlackName".equals(screenName) && screens.handleBlacklistKey(key)){
	    	return true;
	    }else if("sGroup".equals(screenName) && screens.handleGroupKey(key)){
	    	return true;
	    }else if("sTop".equals(screenName) && screens.handleRankingKey(key)){
	    	return true;
	    }else if("sysHelp".equals(screenName) && screens.handleSysHelpKey(key)){
	    	return true;
	    }else if("sysQuit".equals(screenName) && screens.handleQuitKey(key)){
	    	return true;
	    }else if("tmarriage".equals(screenName)){
		    if( TradeScreen.getInstance().handleMarriageKey(key) ){
		    	return true;
		    }
	    }else if("tNpc".equals(screenName)){
		    if( TradeScreen.getInstance().handleQuestKey(key) ){
		    	return true;
		    }
	    }else if("tRelive".equals(screenName)){
		    if( TradeScreen.getInstance().handleTaskKey(key) ){
		    	return true;
		    }
	    }else if("tFaction".equals(screenName)){
		    if( TradeScreen.getInstance().handleViewKey(key) ){
		    	return true;
		    }
	    }else if("tSmith".equals(screenName)){
		    if( TradeScreen.getInstance().handleCraftKey(key) ){
		    	return true;
		    }
	    }else if("tPlayer".equals(screenName)){
            TradeScreen.getInstance().handleKey2(key);
            return true;
	    }else if("tChecker".equals(screenName) && TradeScreen.getInstance().handleCheckerKey(key)){
            return true;
	    }else if("sInvite".equals(screenName)&&screens.handleInviteKey(key)){
	    	return true;
	    }else if("sysLL".equals(screenName)&&screens.handleHintKey(key)){
	    	return true;
	    }else if("flower".equals(screenName)){
	    	screens.handleFlowerKey(key);
	    }else if("taskInfo".equals(screenName)){
	    	if(game.player.handleTaskInfoKey(key)){
	    		return true;
	    	}
	    }else if("taskShow".equals(screenName)){
	    	screens.handleTaskShowKey(key);
	    	return true;
	    }
			// Keys that no panel consumed fall back to this screen's own bound commands.
			return this.runCmd(key);
    }

	//退出此场景时需要的内部业务逻辑处理.
	public void onClose() {
		// Because of the negated tests, rSkill, cFC, sQuery and sHelp reach no close call, and
		// neither does any name not listed.
		if("Menu".equals(screenName)){
			screens.closeMenu();
		}else if("rState".equals(screenName)){
			screens.closeState();
		}else if("rProp".equals(screenName)){
			screens.closeProp();
		}else if("rDepot".equals(screenName)){
			screens.closeDepot();
		}else if("rHorse".equals(screenName)){
			screens.closeHorse();
		}else if("rTask".equals(screenName)){
			game.player.closeTask();
		}else if(!"rSkill".equals(screenName)){
			if("rLabel".equals(screenName)){
				screens.closeLabel();
			}else if("rPstg".equals(screenName)){
				screens.closePstg();
			}else if("rFrmt".equals(screenName)){
				screens.closeFormation();
			}else if("sBuy".equals(screenName)){
				screens.closeBuy();
			}else if("cMail".equals(screenName)){
				screens.closeMail();
			}else if("cTY".equals(screenName)){
				screens.closeTreasure();
			}else if(!"cFC".equals(screenName)){
				if("sCons".equals(screenName)){
					screens.closeCons();
				}else if("tItem".equals(screenName)){
					TradeScreen.getInstance().closeItem();
				}else if("tSkill".equals(screenName)){
					TradeScreen.getInstance().closeSkill();
				}else if("tFetch".equals(screenName)){
					TradeScreen.getInstance().closeFetch();
				}else if("rKyeff".equals(screenName)){
					screens.closeEffects();
				}else if(!"sQuery".equals(screenName) && !"sHelp".equals(screenName)){
					if("sFriends".equals(screenName)){
						screens.closeFriends();
					}else if("sBlackName".equals(screenName)){
						screens.closeBlacklist();
					}else if("sGroup".equals(screenName)){
						screens.closeGroup();
					}else if("sTop".equals(screenName)){
						screens.closeRanking();
					}else if("sysHelp".equals(screenName)){
						screens.closeSysHelp();
					}else if("sysQuit".equals(screenName)){
						screens.closeQuit();
					}else if("tmarriage".equals(screenName)){
						TradeScreen.getInstance().closeMarriage();
					}else if("tNpc".equals(screenName)){
						TradeScreen.getInstance().closeNpc();
					}else if("tRelive".equals(screenName)){
						TradeScreen.getInstance().closeRelive();
					}else if("tFaction".equals(screenName)){
						TradeScreen.getInstance().closeFaction();
					}else if("tSmith".equals(screenName)){
						TradeScreen.getInstance().closeSmith();
					}else if("tPlayer".equals(screenName)){
						TradeScreen.getInstance().closeTrade();
					}else if("tChecker".equals(screenName)){
						TradeScreen.getInstance().closeChecker();
					}else if("stMap".equals(screenName)){
						screens.closeMap();
					}else if("sInvite".equals(screenName)){
						screens.closeInvite();
					}else if("sysLL".endsWith(screenName)){
						screens.closeHint();
					}else if("flower".equals(screenName)){
						screens.closeFlower();
					}else if("taskInfo".equals(screenName)){
						game.player.closeTaskInfo();
					}else if("taskShow".equals(screenName)){
						screens.closeTaskShow();
					}
				}
			}
		}
	}

	public final void setExitCmd(int tabType, String cmdName) {
		this.navIndex = tabType;
		this.exitCmd = cmdName;
	}
	
	//进入此场景时需要的内部业务逻辑处理.
	public void onOpen() {
		// Runs inside push after navigation is applied. Most trade names set up only when
		// TradeScreen.context already exists; otherwise onAction does it after the push.
		if("Menu".equals(screenName)){
			screens.openMainMenu();
		}else if("rState".equals(screenName)){
			screens.openState();
		}else if("rHorse".equals(screenName)){
			screens.openHorse(0);
		}else if("rTask".equals(screenName)){
			screens.openTask();
		}else if("rSkill".equals(screenName)){
			screens.openSkill();
		}else if("rLabel".equals(screenName)){
			screens.openLabel();
		}else if("rPstg".equals(screenName)){
		}else if("rFrmt".equals(screenName)){
			screens.openFormation();
		}else if("rProp".equals(screenName)){
			// "own_pos" must be set before push, because onOpen runs inside push. pushNew leaves
			// no chance to set it, so only a screen built and filled before push(scr) gets a
			// preselection. An empty string counts as absent.
			if(this.getProp("own_pos")!=null&& !this.getProp("own_pos").equals("")){
				screens.resetSelection(Integer.parseInt(this.getProp("own_pos").toString()));
			}
		}else if("sBuy".equals(screenName)){
			screens.openBuy();
		}else if("sCons".equals(screenName)){
			screens.buildAgreement();
		}else if("rDepot".equals(screenName)){
			screens.checkDepotAccess();
		}else if("sVoucher".equals(screenName)){
			screens.requestFormations();
		}else if("cMail".equals(screenName)){
			screens.openMenu();
		}else if("cTY".equals(screenName)){
			screens.resetState();
		}else if("cFC".equals(screenName)){
			screens.openGuildCreate();
		}else if("stMap".equals(screenName)){
			screens.requestReputation();
		}else if("stSetting".equals(screenName)){
			screens.exitScreen();
		}else if("tItem".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().openItem();
			}
		}else if("tSkill".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().enter();
			}
		}else if("tFetch".equals(screenName)){
			if( TradeScreen.context != null ){
				try{
					TradeScreen.getInstance().handleKeyOld();
				}catch(Exception ex){
				}
			}
	    }else if("rKyeff".equals(screenName)){
	    	screens.openPanel();
	    }else if("sQuery".equals(screenName)){
	    	screens.requestAuth();
	    }else if("sHelp".equals(screenName)){
	    	screens.requestReset();
	    }else if("sFriends".equals(screenName)) {
	    	screens.resetList();
	    }else if("sBlackName".equals(screenName)) {
	    	screens.resetCursor();
	    }else if("sGroup".equals(screenName)) {
	    	screens.checkTeam();
	    }else if("sTop".equals(screenName)) {
	    	screens.show();
	    }else if("sysHelp".equals(screenName)){
	    	screens.showHelp();
	    }else if("sysQuit".equals(screenName)){
	    	screens.createRoleMenu();
	    }else if("tmarriage".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().initMarriage();
			}
	    }else if("tNpc".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().clearState();
			}
	    }else if("tRelive".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().initRestoreMenu();
			}
	    }else if("tFaction".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().initUpgradeMenu();
			}
	    }else if("tSmith".equals(screenName)){
			if( TradeScreen.context != null ){
				TradeScreen.getInstance().initSaleMenu();
			}
	    }else if("tPlayer".equals(screenName)){
			// tPlayer is set up without checking TradeScreen.context.
			TradeScreen.getInstance().initTrade();
	    }else if("tChecker".equals(screenName)){
	    	if( TradeScreen.context != null ){
				TradeScreen.getInstance().initMenu();
	    	}
	    }else if("sInvite".equals(screenName)){
	    	screens.showDetail();	
	    }else if("sysLL".equals(screenName)){
	    	screens.showOptions();
	    }else if("flower".equals(screenName)){
	    	screens.showShop();
	    }else if("taskInfo".equals(screenName)){
	    	game.player.openTaskInfo();
	    }else if("taskShow".equals(screenName)){
	    	screens.buildTaskInfo();
		}
	}

	//响应按键执行操作.
	protected final boolean runCmd(int key) {
		// Returns true for the three bound keys even when their command is empty, and false for
		// any other key.
		boolean isForms=true;
		switch (key){
			case 256:
			case 8388608:
				// Example: enterCmd "setScrn(Menu)" runs dispatchAction("setScrn", ["Menu"]). With
				// no enterCmd the case falls through and runs menuCmd instead.
				if (enterCmd != null  &&  !"".equals(enterCmd)) {
					String[] arr = parseCommand(enterCmd);
                    dispatchAction(arr[0], splitArgs(arr[1]));
                    break;
				}
				//没有 enterCmd 时按 8192 处理.
			case 8192:
				if (menuCmd != null  &&  !"".equals(menuCmd)) {
					String[] arr =parseCommand(menuCmd);
					 dispatchAction(arr[0], splitArgs(arr[1]));
				}
				break;
			case 16384:
				if (exitCmd != null  &&  !"".equals(exitCmd)) {
					// Example: the default exitCmd "!back" parses to ("!back", null) and closes
					// the top screen.
					String[] arr = parseCommand(exitCmd);
                    dispatchAction(arr[0], splitArgs(arr[1]));
				}
				break;
			default:
				isForms=false;break;
		}
		return isForms;
	}

	// The command setters under the names the battle screens use.
	public final void setOkCmd(int cmdType, String cmdName) {
		// cmdType goes to navLevel and cmdName to menuCmd.
		setShowCmd(cmdType, cmdName);
	}

	public final void setCancelCmd(int tabType, String cmdName) {
		// tabType goes to navIndex and cmdName to exitCmd.
		setExitCmd(tabType, cmdName);
	}

	// The stack operations and dialog setters under the names the player's panels use.
	public static void close(String name) {
		removeByName(name);
	}

	public static Screen open(String name) {
		// Returns the new screen already stacked and opened.
		return pushNew(name);
	}

	public static boolean isOpen(String name) {
		return containsName(name);
	}

	public static void hideAll() {
		// Closes every screen from the top down and restores the saved command data.
		clearAll();
	}

	public static String buildCommand(boolean packet, int packetID, int relay, Object[] packetField) {
		return buildSendPt(packet, packetID, relay, packetField);
	}

	public final void put(Object key, Object value) {
		// Follows the same Hashtable rules as setProp, so null keys and values throw.
		setProp(key, value);
	}

	public final void setLeftCommand(int cmdType, String cmdName) {
		setShowCmd(cmdType, cmdName);
	}

	public final void setRightCommand(int tabType, String cmdName) {
		setExitCmd(tabType, cmdName);
	}

	// The command and property setters under the names the map pages use.
	public final void setCancel(int tabType, String cmdName) {
		setExitCmd(tabType, cmdName);
	}

	public final void addButton(int cmdType, String cmdName) {
		// Despite the name, this only sets navLevel and menuCmd; no button list is kept.
		setShowCmd(cmdType, cmdName);
	}

	public final void addLink(int tabType, String cmdName) {
		// Only sets navIndex and exitCmd.
		setExitCmd(tabType, cmdName);
	}

	public final void setTitleStyle(int cmdType, String cmdName) {
		setShowCmd(cmdType, cmdName);
	}

	public final void setBodyStyle(int tabType, String cmdName) {
		setExitCmd(tabType, cmdName);
	}

	public final void addAction(Object key, Object value) {
		// Stores a property exactly as setProp does.
		setProp(key, value);
	}
}
