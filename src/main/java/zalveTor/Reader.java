/*
 * Holds shared constants: the download base URL, which the zalvetor.url system property can
 * override, the schematics folder and the build delay.
 */
package zalveTor;

public class Reader {

	
	public Reader(){}
	
	public static final String url = System.getProperty("zalvetor.url", "http://schem-depot.example/building/download/");
	
	public static final String PATH = "./plugins/WorldEdit/schematics/";
	
	public static final long TIME_BUILD = 100;//1 tick = 0.05 sec. 1 sec = 20 ticks.
	public static final long TIME_PASTE = 100;
	
	
}
