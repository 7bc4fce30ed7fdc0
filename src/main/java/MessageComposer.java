import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Composes one text message to targetId in a single reused TextBox capped at 100 characters. The
 * emoticon canvas and the option list are built on first use and then kept. A pick from either
 * screen is appended to the box text, parked in pendingText, and put back by showInput(0, true).
 * That call cuts the text to 100 characters and leaves targetId and returnScreen alone. Only
 * showInput(id, false) sets the recipient, clears the box and remembers the screen to go back to.
 * Emoticon codes in the text become escape characters only once the canvas exists, because
 * encodeEmoticons lives on it. sendCommand, reopenCommand and pickEmoticonCommand are all OK commands of
 * priority 1, and pickEmoticonCommand reuses the reopen label.
 */
public final class MessageComposer implements CommandListener, ResponseListener {
    /** 发送 Command */
    public Command sendCommand = null;
    /** 返回命令 */
    public Command backCommand = null;
    /** 切换回输入框命令 */
    public Command reopenCommand = null;
    /** 表情 Command */
    public Command emoticonCommand = null;
    /** 选项 Command*/
    public Command optionsCommand = null;
    /** 按键 Command */
    public Command pickEmoticonCommand = null;
    /** 消息接收者 */
    private long targetId = 0;
    /** 暂存消息内容 */
    private String pendingText = null;
    /** 输入框 */
    private TextBox inputBox = null;
    /** 表情画布 */
    private EmoticonCanvas emoticonCanvas;
    /** 选项列表 */
    private List optionList = null;
    /** 返回到调用来源 Screen */
    private Displayable returnScreen = null;
    
    
    /** 构造器 */
    public MessageComposer(){
    	// 创建发送命令
    	sendCommand = new Command(KQQMIDlet.strings.sendLabel, Command.OK, 1);
    	// 创建返回命令
    	backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
    	// 创建切换输入框命令
    	reopenCommand = new Command(KQQMIDlet.strings.reopenLabel, Command.OK, 1);
    	// 创建切换表情命令
    	emoticonCommand = new Command(KQQMIDlet.strings.emoticonLabel, Command.SCREEN, 3);
    	// 创建切换选项命令
    	optionsCommand = new Command(KQQMIDlet.strings.optionsLabel, Command.SCREEN, 4);
    	// 创建打开按键命令
    	pickEmoticonCommand = new Command(KQQMIDlet.strings.reopenLabel, Command.OK, 1);
    	// 创建消息框
    	inputBox = new TextBox(KQQMIDlet.strings.inputTitle, "", 100, TextField.ANY);
    	// 添加发送命令
    	inputBox.addCommand(sendCommand);
    	// 添加返回命令
    	inputBox.addCommand(backCommand);
    	// 添加切换表情命令
    	inputBox.addCommand(emoticonCommand);
    	// 添加切换选项命令
    	inputBox.addCommand(optionsCommand);
    	// 设置命令监听器
    	inputBox.setCommandListener(this);
    }
    
    
    /** 显示表情画布 */
    private void showEmoticons(){
    	// 判断是否为第一次创建表情画布
    	if(emoticonCanvas == null){
    		// 创建表情画布
    		emoticonCanvas = new EmoticonCanvas(){
    			/** 表情文字 */
    			public String[] emoticonCodes = {"/:O", "/:~", "/:*", "/:|", "/8-)", "/:<", "/:$", "/:X", "/:Z", "/:\'(",
                    "/:-|", "/:@", "/:P", "/:D", "/:)", "/:(", "/:+", "/:#", "/:Q", "/:T", "/;P", "/;-D", "/;d",
                    "/;o", "/:g", "/|-)", "/:!", "/:L", "/:>", "/:;", "/;f", "/:-S", "/?", "/:x", "/;@", "/:8",
                    "/;!", "/!!!", "/xx", "/bye", "/go", "/shake", "/love", "/jump", "/find", "/&&", "/pig", "/cat",
                    "/dog", "/hug", "/$", "/(!)", "/cup", "/cake", "/li", "/bome", "/kn", "/footb", "/music",
                    "/shit", "/coffee", "/eat", "/pill", "/rose", "/fade", "/kiss", "/heart", "/break",
                    "/meeting", "/gift", "/phone", "/time", "/email", "/TV", "/sun", "/moon", "/strong", "/weak",
                    "/share", "/v", "/<D>", "/<J>", "/<H>", "/<M>", "/<QQ>", "/<L>", "/<O>", "/<B>", "/<U>",
                    "/<W>", "/<!!>", "/<~>", "/<Z>", "/<*>", "/<00>", "/<11>"};
    			/** 表情字符 */
    			public short[] charCodes = new short[ImageLoader.emoteCount];
    			/** 表情填充宽度 */
    			public int pad = 1;
    			/** 表情大小 */
    			public int cellSize = ImageLoader.emoteSize+pad;
    			/** 布局大小 */
    			public int[][] layoutSizes = {{8, 12}, {8, 12}, {10, 10}};
    			/** 小布局 */
    			public int layoutSmall = 0;
    			/** 中等布局 */
    			public int layoutMedium = 1;
    			/** 大尺寸布局 */
    			public int layoutLarge = 2;
    			/** 布局 */
    			public int layout = layoutSmall;
    			/** 画布宽度 */
    			public int canvasWidth;
    			/** 画布高度 */
    			public int canvasHeight;
    			/** 每行个数 */
    			public int columns;
    			/** 每页行数 */
    			public int rows;
    			/** 每页列数 */
    			public int layoutCols;
    			/** 布局行数 */
    			public int layoutRows;
    			/** 布局宽度*/
    			public int gridWidth;
    			/** 布局高度 */
    			public int gridHeight;
    			/** 布局偏移X */
    			public int offsetX;
    			/** 布局偏移Y */
    			public int offsetY;
    			/** 游标列 */
    			public int cursorCol;
    			/** 游标行 */
    			public int cursorRow;
    			/** 所有者 */
    			private final MessageComposer owner;
    			{
	    			// 封装指针
	    			owner = MessageComposer.this;
	    			// 建立图标到字符的映射
	    			for(int m=0; m<ImageLoader.emoteSpan; m++){
	    				// 获得当前字符对应的图标索引
	    				short index = ImageLoader.emoteIndexMap[m];
	    				// 查看当前索引是否存在合法图标
	        			if(index < ImageLoader.emoteCount){
	        				// 将最后出现的字符作为图标的代表
	        				charCodes[index] = (short)m;
	        			}
	    			}
	    			// 获得画布宽度
	    			canvasWidth = getWidth();
	    			// 获得画布高度
	    			canvasHeight = getHeight();
	    			// 判断画布宽度是否支持大型布局
	    			if(canvasWidth >= layoutSizes[layoutLarge][0]*cellSize){
	    				// 设置为大型布局
	    				layout = layoutLarge;
	    				// 默认列数
	    				columns = layoutSizes[layout][0];
	    			}else{
	    				// 判断画布宽度是否支持中等布局
	    				if(canvasWidth >= layoutSizes[layoutMedium][0]*cellSize){
	    					// 设置布局为中等布局
	    					layout = layoutMedium;
	    					// 设置列个数
	    					columns = layoutSizes[layout][0];
	    				}else{
	    					// 使用小型布局
	        				layout = layoutSmall;
	    					// 设置列个数
		        			columns = canvasWidth/cellSize;
	    				}
	    			}
	    			// 默认行数
	    			rows = canvasHeight/cellSize;
	    			// 设置列数
	    			layoutCols = layoutSizes[layout][0];
	    			// 设置行数
	    			layoutRows = layoutSizes[layout][1];
	    			// 设置布局宽度
	    			gridWidth = layoutCols*cellSize;
	    			// 设置布局高度
	    			gridHeight = layoutRows*cellSize;
	    			// 设置布局偏移X
	    			offsetX = (canvasWidth > gridWidth) ? ((canvasWidth - gridWidth) / 2) : 0;
	    			// 设置布局偏移Y
	    			offsetY = (canvasHeight > gridHeight) ? ((canvasHeight - gridHeight) / 2) : 0;
    			}
    			
    			/**
    			 * 重绘所有表情
    			 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
    			 **/
				public final void paint(Graphics g){
					// 设置背景色
					g.setColor(KQQMIDlet.listCanvas.palette[KQQMIDlet.listCanvas.themeIndex][0]);
					// 清除背景
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					// 设置颜色
					g.setColor(ItemListCanvas.colorHighlight);
					// 计算起点X
					int originX = offsetX+pad;
					// 计算起点Y
					int originY = offsetY+pad;
					// 获得下一个游标列
					int nextCol = cursorCol + 1;
					// 获得下一个游标行
					int nextRow = cursorRow + 1;
					// 设置起始列
					int firstCol = (nextCol > columns) ? (nextCol - columns) : 0;
					// 设置起始行
					int firstRow = (nextRow > rows) ? (nextRow - rows) : 0;
					// 循环所有行
					for(int row=firstRow; row<layoutRows; row++){
						// 循环所有列
						for(int col=firstCol; col<layoutCols; col++){
							// 获得当前X
							int x = originX+col*cellSize;
							// 获得当前Y
							int y = originY+(row-firstRow)*cellSize;
							// 获得索引
							int index = (row*layoutCols)+col;
							// 检查索引是否超出图标范围
							if(index < ImageLoader.emoteCount){
								// 绘制表情图标
								g.drawImage(KQQMIDlet.listCanvas.imageCache.emoteImages[index], x, y, Graphics.LEFT|Graphics.TOP);
							}
						}
					}
					// 检查列标记
					if(nextCol == columns){
						// 检查行标记
						if(nextRow >= rows){
							// 绘制游标框
							g.drawRect(originX+(cursorCol-firstCol)*cellSize-2*pad,
						               originY+(cursorRow-firstRow)*cellSize-2*pad,
						               cellSize,
						               cellSize);
						}else{
							// 绘制游标框
							g.drawRect(originX+(cursorCol-firstCol)*cellSize-2*pad,
						               originY+(cursorRow-firstRow)*cellSize-pad,
						               cellSize,
						               cellSize);
						}
					}else{
						// 检查行标记
						if(nextRow >= rows){
							// 绘制游标框
							g.drawRect(originX+(cursorCol-firstCol)*cellSize-pad,
						               originY+(cursorRow-firstRow)*cellSize-2*pad,
						               cellSize,
						               cellSize);
						}else{
							// 绘制游标框
							g.drawRect(originX+(cursorCol-firstCol)*cellSize-pad,
						               originY+(cursorRow-firstRow)*cellSize-pad,
						               cellSize,
						               cellSize);
						}
					}
					// 计算X
					int tipX = originX+(cursorCol-firstCol+1)*cellSize;
					// 计算Y
					int tipY = originY+(cursorRow-firstRow+1)*cellSize;
					// 获得字体
					Font font = g.getFont();
					// 获得表情代码
					String code = emoticonCodes[(cursorRow*layoutCols)+cursorCol];
					// 计算宽度
					int width = font.stringWidth(code) + 4;
					// 计算高度
					int height = font.getHeight() + 4;
					// 检查宽度溢出
					if(tipX > canvasWidth-width){
						// 重置X
						tipX = originX+(cursorCol-firstCol)*cellSize-width-2;
					}
					// 检查高度溢出
					if(tipY > canvasHeight-height){
						// 重置Y
						tipY = originY+(cursorRow-firstRow)*cellSize-height-2;
					}
					// 设置颜色
					g.setColor(0xFFFFE1);
					// 绘制背景
					g.fillRect(tipX, tipY, width, height);
					// 设置颜色
					g.setColor(0x000000);
					// 绘制字符窜
					g.drawString(code, tipX+2, tipY+2, Graphics.LEFT|Graphics.TOP);
					// 绘制边框
					g.drawRect(tipX, tipY, width-1, height-1);
				}
    			
				/**
				 * 处理按键事件
				 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
				 **/
				public final void keyPressed(int keyCode){
					// 特殊机型的 -5 键视为确认键, 其他按键转换为游戏动作
					int gameAction = (KQQMIDlet.mobileType == 0 && keyCode == -5) ? Canvas.FIRE : getGameAction(keyCode);
					// 判断按键类型 
					switch(gameAction){
						// The grid is row-major with layoutCols cells per row, so a cell's icon
						// index is cursorRow*layoutCols+cursorCol; with 8 columns, row 2, column 3
						// is index 19. UP and LEFT only stop at zero. RIGHT and DOWN also refuse
						// to move onto an index at or past ImageLoader.emoteCount, so the cursor
						// always stays on a real icon, which paint and FIRE rely on to index
						// emoticonCodes. Each case repaints only when the cursor moved.
						case Canvas.UP:
							// 判断是否到达最上边
							if(cursorRow > 0){
								// 上移
								cursorRow--;
								// 重新绘制
								repaint();
							}
						break;
						case Canvas.LEFT:
							// 判断是否到达最左边
							if(cursorCol > 0){
								// 左移
								cursorCol--;
								// 重新绘制
								repaint();
							}
						break;
						case Canvas.RIGHT:
							// 判断是否到达最右边
							if(cursorCol < (layoutCols-1) && (cursorRow*layoutCols)+(cursorCol+1) < ImageLoader.emoteCount){
								// 右移
								cursorCol++;
								// 重新绘制
								repaint();
							}
						break;
						case Canvas.DOWN:
							// 判断是否到达最下边
							if(cursorRow < (layoutRows-1) && ((cursorRow+1)*layoutCols)+cursorCol < ImageLoader.emoteCount){
								// 下移
								cursorRow++;
								// 重新绘制
								repaint();
							}
						break;
						// Reached from a FIRE key and from pickEmoticonCommand, which passes
						// getKeyCode(Canvas.FIRE). The code is appended to whatever the box holds,
						// so the result can pass 100 characters. showInput with true then keeps
						// only the first 100, which may cut off part of the new code. Recipient
						// and return screen stay unchanged.
						case Canvas.FIRE:
							// 获取索引
							int index = (cursorRow*layoutCols)+cursorCol;
							// 获得表情代码
							String code = emoticonCodes[index];
							// 获取现有文字并追加表情代码
							String inputText = owner.inputBox.getString() + code;
							// 缓存文字
							owner.pendingText = inputText;
							// 显示输入框
							owner.showInput(0, true);
						break;
					}
				}

				/**
				 * 将表情文字转换为客户端识别字符
				 * @param body 未编码的字符串
				 * @return 已编码的字符窜
				 */
				public final String encodeEmoticons(String body){
					// 创建暂存器
					char[] escaped = new char[2];
					// 设置默认转义标识符
					escaped[0] = DataStoreUtil.escapeChar;
					// 循环所有图标
					for(int i=0; i<ImageLoader.emoteCount; i++){
						// 计算表情对应的编码字符
						escaped[1] = (char)(charCodes[i]+ImageLoader.emoteOffset);
						// 将数组转换为字符窜
						String replacement = new String(escaped);
						// 替换字符窜
						body = DataStoreUtil.replaceAll(body, 0, emoticonCodes[i], replacement);
					}
					// Each icon i is replaced by two chars: escapeChar, then
					// charCodes[i]+ImageLoader.emoteOffset. Here charCodes[i] is the last map
					// position whose emoteIndexMap entry is i, or 0 if none is. Replacements
					// run in index order over the running result, so where one code contains an
					// earlier one, the earlier replacement applies first. emoticonCodes must hold
					// at least ImageLoader.emoteCount entries.
					return body;
				}
			};
			// 添加按键命令
			emoticonCanvas.addCommand(pickEmoticonCommand);
			// 添加返回命令
			emoticonCanvas.addCommand(backCommand);
			// 设置表情画布的命令监听器
			emoticonCanvas.setCommandListener(this);
		}
    	// 绘制表情画布
		KQQMIDlet.display.setCurrent(emoticonCanvas);
    }

	
	/** 显示选项列表 */
	private void showOptions(){
		// 判断列表是否初始化
		if(optionList == null){
			// 创建选项列表
			optionList = new List(KQQMIDlet.strings.optionsLabel, List.IMPLICIT, KQQMIDlet.strings.phraseLabels, null);
			// 添加返回命令
			optionList.addCommand(backCommand);
			// 设置列表的命令监听器
			optionList.setCommandListener(this);
		}
		// 绘制列表
		KQQMIDlet.display.setCurrent(optionList);
	}

	
    /**
     * 显示输入框
     * @param userId 接收人ID
     * @param restorePending 是否恢复暂存内容
     */
    public final void showInput(long userId, boolean restorePending){
    	// 检查是否恢复暂存内容
    	if(restorePending){
    		// 检查暂存器长度
    		if(pendingText.length() > 100){
    			// 剪切暂存内容
    			pendingText = pendingText.substring(0, 100);
    		}
    		// 设置暂存内容
			inputBox.setString(pendingText);
    	}else{
	    	// 缓存当前窗口
	        returnScreen = KQQMIDlet.display.getCurrent();
	    	// 复制入接受者ID
	    	targetId = userId;
	    	// 清空已发送内容
	    	inputBox.setString("");
    	}
    	// 显示输入框
    	KQQMIDlet.display.setCurrent(inputBox);
    }
    

    /** 发送消息 */
    private void sendMessage(){
    	// 获得输入框内容
    	pendingText = inputBox.getString();
    	// 检查消息是否为空
    	if(pendingText.length() < 1){
    		// 显示错误
    		KQQMIDlet.instance.showAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.emptyMessage, AlertType.ERROR, inputBox);
    		// Empty text stops here behind an error alert that returns to the input box. Nothing
    		// is encoded, sent, stored or timed, and pendingText is left as the empty string.
    		return;
    	}
    	// 检查表情框是否被打开
    	if(emoticonCanvas != null){
    		// 将表情转化为编码字符窜
    		pendingText = emoticonCanvas.encodeEmoticons(pendingText);
    	}
        // 发送HTTP请求
        KQQMIDlet.connectionManager.sendMessage(String.valueOf(targetId), DataStoreUtil.urlEncode(pendingText), this);
        // 返回好友列表
        Alerts.showMainForm();
        // 缓存已发送消息
        KQQMIDlet.messageLog.logTimestamped(String.valueOf(targetId), pendingText);
        // 加入最近联系人
        KQQMIDlet.friendList.addRecent(targetId);
        // 保存最近联系人
        KQQMIDlet.friendList.saveRecent();
    }

    
    /**
     * 处理界面动作
     * @param command 命令
     * @param screen 界面
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     **/
    public final void commandAction(Command command, Displayable screen){
        // 判断是否点击发送
    	if(command == sendCommand){
    		// 发送消息
    		sendMessage();
        // 判断是否重新打开输入框
        }else if(command == reopenCommand){
            // 重新打开输入框
            showInput(0, true);
        // 判断是否为返回
        }else if(command == backCommand){
        	// 判断上一级界面是否为消息框
        	if(screen==inputBox){
        		// 检查是否有来源窗口
        		if(returnScreen == null){
        			// 重置显示
        			Alerts.showMainForm();
                }else{
                	// 返回来源窗口
                    KQQMIDlet.display.setCurrent(returnScreen);
                }
        	}else{
        		// 重新显示输入框
        		KQQMIDlet.display.setCurrent(inputBox);
        	}
        // 如果指令为启动表情命令
        }else if(command == emoticonCommand){
        	// 显示表情框
        	showEmoticons();
        // 如果指令为启动预设选项
        }else if(command == optionsCommand){
        	// 显示预设选项
        	showOptions();
        // 判断是否为列表事件
        }else if(command == List.SELECT_COMMAND){
        	// 获得选中的预设选项
        	int selectedIndex = optionList.getSelectedIndex();
        	// 获得原有字符窜并追加预设文字
        	pendingText = inputBox.getString() + KQQMIDlet.strings.phraseLabels[selectedIndex];
        	// 切换到输入框
			showInput(0, true);
        }else if(command == pickEmoticonCommand){
        	// 触发表情点击事件
        	emoticonCanvas.keyPressed(emoticonCanvas.getKeyCode(Canvas.FIRE));
        }
    }

    
    /**
     * 处理 HTTP 响应
	 * @param request 请求
	 * @param packet 反馈包
     */
    public final void handleResponse(String request, String packet){
    	// 获取命令
        String cmd = DataStoreUtil.getParamValue("CMD", packet).toUpperCase();
        // 获取应答码
        String res = DataStoreUtil.getParamValue("RES", packet);
        // 检查是否发送成功
        if(cmd.equals("CLTMSG") && res.equals("0")){
        	// 追加发送消息
        	KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.sentMessage);
        }else if(res.equals("20")){
 	    	// RES 20 is handled apart from every other failure, whatever CMD is, by calling
 	    	// showDisconnected(true). The CLTMSG success path needs both CMD and RES to match.
 	    	KQQMIDlet.instance.showDisconnected(true);
        }
    }
    
    
	/**
	 * 处理客户端错误
	 * @param reason 错误原因
	 */
	public final void onError(String reason){
	}


	/** 带表情编码功能的画布 */
	private abstract static class EmoticonCanvas extends Canvas {
		/** 处理按键事件 */
		public abstract void keyPressed(int keyCode);

		/** 将表情文字转换为客户端识别字符 */
		public abstract String encodeEmoticons(String body);
	}
}
