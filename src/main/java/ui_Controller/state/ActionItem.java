package ui_Controller.state;

import java.util.ArrayList;

/**
 * One queued file job: a group and its child indices, what to do with them (actionType 1 download, 3 download and
 * delete on the camera, 4 delete on the camera, 5 delete on the phone) and which image to fetch (imageType).
 */
public class ActionItem {
	public int groupIndex;
	public ArrayList<Integer> childIndexList;
	public int actionType;
	public int imageType;

	public ActionItem(int groupIndex, ArrayList<Integer> childIndexList, int actionType, int imageType) {
		this.groupIndex = groupIndex;
		this.childIndexList = childIndexList;
		this.actionType = actionType;
		this.imageType = imageType;
	}

	public String toLogString() {
		return "groupIndex:" + groupIndex + " childIndexList:" + childIndexList + " actionType:" + actionType
				+ " imageType:" + imageType;
	}
}
