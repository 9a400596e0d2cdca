package app.ble.cgi;

public class ServiceConfig {

	public int index;
	public int width;
	public int height;
	public int groupIndex;
	public int videoDuration;
	
	public int fileIndex;
	public int groupTotalFile;
	public int fileOrientation;
	public int preRecTime;

	public String fileFullPath;
	public String fileType;
	public String fileCreateTime;
	public String fileCreateDate;

	public long fileSize;
	
	public boolean attributeBit0;
	public boolean attributeBit1;
	public boolean attributeBit2;

	/**
	 * preRecTime defaults to 1. Every other number starts at 0, every string null and every flag
	 * false.
	 */
	public ServiceConfig() {
		this.index = 0;
		this.width = 0;
		this.height = 0;
		this.groupIndex = 0;
		this.videoDuration = 0;
		
		this.fileIndex = 0;
		this.groupTotalFile = 0;
		this.fileOrientation = 0;
		// preRecTime is the only field that does not start at its zero value.
		this.preRecTime = 1;
		
		this.fileFullPath = null;
		this.fileType = null;
		this.fileCreateTime = null;
		this.fileCreateDate = null;
		
		this.fileSize = 0;
		
		this.attributeBit0 = false;
		this.attributeBit1 = false;
		this.attributeBit2 = false;
	}
	
}
