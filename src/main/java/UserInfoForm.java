import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Shows one user's profile fetched by GETINFO. Only a showInfo call with a non-null return screen
 * records targetUser, so only its reply builds and shows the form; other replies just refresh the
 * cache through friendList.updateEntry. showInfoForm clears targetUser and replaces returnScreen
 * with the screen current when the reply arrives. A later reply for the same user is therefore not
 * shown until showInfo is called again with a return screen.
 */
public final class UserInfoForm implements CommandListener, ResponseListener {
	/** 返回命令 */
	public Command backCommand = null;
	/** 信息表单 */
	private Form infoForm = null;
	/** 返回到调用来源 Screen */
	private Displayable returnScreen = null;
	/** 当前用户 ID */
	private String targetUser = null;
	
	
	/** 构造器 */
	public UserInfoForm(){
		// 创建返回命令
		backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
	}
	
	
	/** 显示信息表单 */
	private void showInfoForm(){
        // 缓存当前窗口
        returnScreen = KQQMIDlet.instance.currentScreen();
        // 清空查询的用户
        targetUser = null;
		// 显示好友信息
		KQQMIDlet.display.setCurrent(infoForm);
	}

	
	/** handle 显示信息界面 */
	public final void showInfo(String userId, Displayable returnTo){
		// 判断参数是否指定返回界面
		if(returnTo != null){
			// 缓存查询的用户
			targetUser = userId;
			// 缓存调用来源界面
			returnScreen = returnTo;
		}
        // 发送 HTTP 请求
		KQQMIDlet.connectionManager.sendGetInfo(userId, this);
	}
	
	
	/**
	 * 处理命令操作
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command command, Displayable screen){
		// Back drops the form and returns to returnScreen; any exception from this is ignored so
		// the listener returns normally.
		try{
			// 判断命令
			if(command == backCommand){
				// 删除表单
				infoForm = null;
				// 返回来源界面
				KQQMIDlet.display.setCurrent(returnScreen);
			}
		}catch (Exception e){
		}
	}
	
	
	/**
	 * 处理 HTTP 回应
	 */
	public final void handleResponse(String request, String packet){
	    // 获得命令
	    String cmd = DataStoreUtil.getParamValue("CMD", packet).toUpperCase();
        // 获得应答码
        String res = DataStoreUtil.getParamValue("RES", packet);
        // 检查是否获得信息
        if(cmd.equals("GETINFO") && res.equals("0")){
			// 创建信息展示表单
			infoForm = new Form(KQQMIDlet.strings.userInfoTitle);
			// 设置返回监听
            infoForm.setCommandListener(this);
			// 获得信息内容
			String userId = DataStoreUtil.getParamValue("UN", packet);
	    	// 昵称
	        String nick = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("NK", packet));
	    	// 获得图标 ID
	    	String avatarId = DataStoreUtil.getParamValue("FC", packet);
	    	// 缓存好友信息
	    	KQQMIDlet.friendList.updateEntry(userId, false, nick, avatarId);
	    	// 检查是否是指定用户信息
	    	if(userId.equals(targetUser)){
    	    	// 图标 ID
                int iconId = 0;
                // 转换图标 ID
	    		try{
	    			// A missing or non-numeric FC value keeps iconId at 0, so avatar 0 is loaded.
	    			iconId = Integer.parseInt(avatarId);
	    		}catch (Exception e){}
	    		// 取头像图像
	    		Image headImage = KQQMIDlet.listCanvas.imageCache.getAvatar(iconId, 10);
	    		// 创建图像
	    		Image avatar = Image.createImage(headImage);
	    		// 创建图片项
	    		ImageItem avatarItem = new ImageItem(null, avatar, ImageItem.LAYOUT_NEWLINE_BEFORE|ImageItem.LAYOUT_LEFT, null);
	    		// 添加图标项
	    		infoForm.append(avatarItem);
	    		// 计算昵称
	    		String nickLine = new StringBuffer().append(KQQMIDlet.strings.nickPrefix).append(nick).toString();
	    		// 计算号码
	    		String uinLine = new StringBuffer().append(KQQMIDlet.strings.uinPrefix).append(userId).toString();
	    		// 计算性别
	    		String genderLine = (DataStoreUtil.getParamValue("SX", packet).equals("1")) ? KQQMIDlet.strings.genderMale : KQQMIDlet.strings.genderFemale;
	    		// 计算年龄
	    		String ageLine = new StringBuffer().append(KQQMIDlet.strings.agePrefix).append(DataStoreUtil.getParamValue("AG", packet)).toString();
	    		// 计算位置
	    		String locationLine = new StringBuffer().append(KQQMIDlet.strings.locationPrefix).append(DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("PV", packet))).toString();
	    		// 计算状态
	    		String status = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("PR", packet));
	    		// 合并所有信息
	    		String text = new StringBuffer().append(nickLine).append("\n")
	    		                  .append(uinLine).append("\n")
	                              .append(genderLine).append("\n")
	                              .append(ageLine).append("\n")
	                              .append(locationLine).append("\n")
	                              .append(status).toString();
	    		// 添加其他信息条目
	    		infoForm.append(text);
	    		// 追加返回选项 
	    		infoForm.addCommand(backCommand);
	    		// 显示信息表单
	    		showInfoForm();
	    		// 退出
	    		return;
	    	}
        }else if(res.equals("20")){
	    	// RES 20 calls showDisconnected(true) whatever CMD is; any other failure leaves the
	    	// display as it is.
	    	KQQMIDlet.instance.showDisconnected(true);
        }
	}
	
	
	/**
	 * 处理客户端错误
	 * @param reason 错误原因
	 */
	public final void onError(String reason){
	}
}
