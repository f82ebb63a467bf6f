/*
 * Answers the zalvetor command by fetching a schematic by ID into the WorldEdit schematics folder
 * when it is not there yet, then loading and pasting it through dispatched commands. onCommand
 * turns away non-players and help flags. It then either loads at once or runs downloadFile on an
 * async task and comes back to the main thread for load. load dispatches the schematic load, and
 * build waits Reader.TIME_BUILD ticks before teleporting the player back to where they stood when
 * the command ran and dispatching the paste.
 */
package zalveTor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class MainClass extends JavaPlugin{
	
	@Override
    public void onEnable()
			{
		getLogger().info("Enabled");
	}
	
	@Override
    public void onDisable()
			{
		getLogger().info("Disable");
	}
	
	
	//------------------------COMMAND------------------------

		@Override
		public boolean onCommand(CommandSender sender,Command cmd,String commandLabel,String[]args){
			// Non-players get help text if their arguments ask for it, otherwise a refusal;
			// returning true reports the command as handled, so Bukkit prints no usage line.
			if(!(sender instanceof Player)){
				if(!help(sender,args))
					sender.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + " Only a player can build a schem.");
				return true;
			}
			Player player = (Player) sender;
			
			final CommandSender SENDER = sender;
			// The location is captured now because the paste happens after a delay and the player
			// may have moved by then; build teleports them back here first.
			final Location OLD_LOC = player.getLocation();
			if(cmd.getName().equalsIgnoreCase("zalvetor")){
				
				// help also returns true for an empty argument list, so past this check args[0]
				// exists and is some text other than a help flag.
				if(help(SENDER,args))
					return true;
				
				final String FILE_NAME = args[0];
				// This check and the download both use the name plus .schematic under Reader.PATH,
				// so a file saved earlier is reused without another download.
				if(!fileExists(FILE_NAME)){
					// Download off the server's thread, then load and paste back on it
					getServer().getScheduler().runTaskAsynchronously(this, () -> {
						try{
						// Blocking network and file IO runs off the main thread. load is then
						// scheduled back on the main thread with zero delay because it dispatches
						// commands.
						downloadFile(FILE_NAME, player);
						// downloadFile reports its own errors and deletes partial files, so a
						// missing file here means the download failed and nothing is loaded.
						if(fileExists(FILE_NAME))
							getServer().getScheduler().scheduleSyncDelayedTask(this, () -> load(SENDER, FILE_NAME, OLD_LOC), 0);
						}
						catch(Exception e){
							SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + "Error. I have some problem." +
									" File not found on our cloud or " +
									"scheme name is invalid." +
									" If this msg repeating, use /zalvetor and " +
									"send msg to author - author@plugin-dev.example");
						}
					});
				}
				else{
					// The schematic is already on the server, so load and paste it
					load(SENDER, FILE_NAME, OLD_LOC);
				}
				
			}
			return true;
			}
		
		
		//--------------DOWNLOAD------------
		public long downloadFile(String fname,Player SENDER){
			
			final int BYTE_SIZE = 1024;
			// For ID abc the request goes to Reader.url followed by abc/1.
			String URL_LINK = Reader.url + fname + "/1";
			final String SAVE_FOLDER = Reader.PATH;
			long fileLength = -1;
			
			// mkdirs creates any missing parent folders too; if it fails, opening the output
			// stream later throws and the catch below reports it.
			if(!new File(SAVE_FOLDER).exists()){
				SENDER.sendMessage(ChatColor.DARK_GRAY + 
						"[zalvetor]" + ChatColor.GOLD + " Scheme dir not exists, but now i try create it... ");
				try{
					new File(SAVE_FOLDER).mkdirs();
				}catch (SecurityException se) {
					SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]" + ChatColor.GOLD + " Scheme dir not exists, and i cant create it becouse i catch a SecurityException");
				}
			}

			BufferedInputStream in = null;
			FileOutputStream fout = null;
			boolean saved = false;
			File file = new File(fname + ".schematic");
			try {
				URL fileUrl = new URL(URL_LINK);
				// getContentLength gives -1 when the server sends no length, and that value turns
				// off both the progress messages and the truncation check.
				fileLength = fileUrl.openConnection().getContentLength();

				in = new BufferedInputStream(fileUrl.openStream());
				// getName keeps only the last path element of fname plus .schematic, so the file
				// is written directly inside SAVE_FOLDER.
				fout = new FileOutputStream(new File(SAVE_FOLDER, file.getName()));

				final byte data[] = new byte[BYTE_SIZE];
				int count;
				long downloaded = 0;

				while ((count = in.read(data, 0, BYTE_SIZE)) != -1) {
					downloaded += count;
					
					fout.write(data, 0, count);
					
					// Progress is an integer percent. For a 5000 byte file read in full 1024 byte
					// chunks it goes 20, 40, 61, 81, 100, so only 20, 40 and 100 are announced.
					// With an unknown length the percent is -1, and -1 % 10 is -9, so nothing is
					// sent.
					int percent = fileLength > 0 ? (int) ((downloaded * 100) / fileLength) : -1;
					if (percent % 10 ==0) {
						
						SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ ChatColor.GOLD + " Scheme " + ChatColor.BLUE + "[" + ChatColor.GOLD+
								ChatColor.BOLD + fname + ChatColor.BLUE + "] " + ChatColor.GOLD + ChatColor.BOLD +percent + "%" + ChatColor.RESET + ChatColor.GOLD +" of " + fileLength
								+ " bytes");
						
					}
				}
				// A stream that ends short of a known length counts as a failure, so saved stays
				// false and finally removes the partial file.
				if (fileLength > 0 && downloaded < fileLength)
					throw new IOException("Download cut short");
				saved = true;
				SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ ChatColor.GOLD + " Scheme "+ ChatColor.BLUE + "[" +
							ChatColor.GOLD + ChatColor.BOLD + fname + ChatColor.BLUE + "] " +  ChatColor.GOLD +
							" was download and place in server library "+ ChatColor.GOLD +ChatColor.BOLD
							+ fileLength + ChatColor.BLUE + " bytes");
						
			
			} catch (Exception ex) {
				SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + "Error[1]. I have some problem." +
						" File not found on our cloud or " +
						"scheme name is invalid." +
						" If this msg repeating, use /zalvetor and " +
						"send msg to author - author@plugin-dev.example");
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException ex) {
					SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + "Error[2]. I have some problem." +
							" File not found on our cloud or " +
							"scheme name is invalid." +
							" If this msg repeating, use /zalvetor and " +
							"send msg to author - author@plugin-dev.example");
				}
				try {
					if (fout != null)
						fout.close();
				} catch (IOException ex) {
					SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + "Error[3]. I have some problem." +
							" File not found on our cloud or " +
							"scheme name is invalid." +
							" If this msg repeating, use /zalvetor and " +
							"send msg to author - author@plugin-dev.example");
				}
				// Drop the part of a broken download
				if (!saved && fout != null)
					new File(SAVE_FOLDER, file.getName()).delete();
			}

			// Returns -1 if the length was unknown or the failure happened before the connection
			// answered.
			return fileLength;
		}
	
		/**
		 * Must run on the main thread; it dispatches the load as the sender and then hands off to
		 * build.
		 */
		public void load(CommandSender SENDER,final String FILE_NAME,Location OLD_LOC){
			
			Bukkit.broadcastMessage(ChatColor.DARK_GRAY + "[zalvetor]"+
					ChatColor.GOLD + ChatColor.GOLD + "Player " + ChatColor.BOLD +
					SENDER.getName() + ChatColor.DARK_AQUA + " loading schem...");
			

			executeCommand(SENDER,"schem load " + FILE_NAME);
			build(SENDER, FILE_NAME, OLD_LOC);
		}
		
		/**
		 * SENDER is cast to Player inside the task, so callers must pass a player, as onCommand
		 * ensures. Reader.TIME_BUILD is 100 ticks, about five seconds.
		 */
		public void build(final CommandSender SENDER,final String FILE_NAME,Location OLD_LOC){
			
			BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
			
			// Teleport back and paste after the delay
			scheduler.scheduleSyncDelayedTask(this, new Runnable(){
				@Override
				public void run(){
					Player player = (Player) SENDER;
					player.teleport(OLD_LOC);
					SENDER.sendMessage(ChatColor.DARK_GRAY + "[zalvetor]"+ChatColor.DARK_AQUA + "Building schem...");
					// dispatchCommand takes a line without the chat slash, so "/paste" reaches the
					// command named /paste.
					executeCommand(SENDER,"/paste");
				}
			},Reader.TIME_BUILD );

		}
		
		//------Dispatches a command on the server as the given sender------//
		private void executeCommand(CommandSender sender, String cmd){
					getServer().dispatchCommand(sender, cmd);
		}
		/**
		 * The path is relative, so it resolves against the server's working directory.
		 */
		private boolean fileExists(String FILE_NAME){
			return new File(Reader.PATH + FILE_NAME + ".schematic").exists();
		}
		/**
		 * Returns true only when it printed help: English for no arguments, -en, help or -h, and
		 * other languages for -ua and -ru, all matched ignoring case. Any other first argument
		 * gives false and is treated as a schematic ID.
		 */
		private boolean help(CommandSender sender,String[]args){
			if (args.length == 0 || (args[0].equalsIgnoreCase("-en")||
					args[0].equalsIgnoreCase("help")||args[0].equalsIgnoreCase("-h"))) {
				sender.sendMessage("Enter -ua or -ru key to see this text in Ukrainian or Russian");
				sender.sendMessage(ChatColor.GOLD + "Author: "+ChatColor.AQUA+"BlockSmith77");
				sender.sendMessage(ChatColor.GOLD + "E-mail: "+ChatColor.AQUA+ "author@plugin-dev.example");
				sender.sendMessage(ChatColor.GOLD + "Create for: "+ChatColor.AQUA+"partner-portal.example");
				sender.sendMessage(ChatColor.GOLD + "/zalvetor "+ ChatColor.YELLOW +"[schem ID]"+ ChatColor.AQUA+ " - Download/build schem from http://schem-depot.example/");
				return true;
			}
			else if (args[0].equalsIgnoreCase("-ua")) {
				sender.sendMessage("Введіть ключ -en чи -ru щоб подивитися довідку на англійській чи на російській.");
				sender.sendMessage(ChatColor.GOLD + "Автор: "+ChatColor.AQUA+"BlockSmith77");
				sender.sendMessage(ChatColor.GOLD + "E-mail: "+ChatColor.AQUA+ "author@plugin-dev.example");
				sender.sendMessage(ChatColor.GOLD + "Створено для: "+ChatColor.AQUA+"partner-portal.example");
				sender.sendMessage(ChatColor.GOLD + "/mcbuildd "+ ChatColor.YELLOW +"[schem ID]"+ChatColor.AQUA+" - Завантаження/Побудова схеми зі вказаним ID з http://schem-depot.example/");
				return true;
			}
			else if (args[0].equalsIgnoreCase("-ru")) {
				sender.sendMessage("Введите -ua или -en ключи что бы просмотреть этот текст на Украинском или Английском.");
				sender.sendMessage(ChatColor.GOLD + "Автор: "+ChatColor.AQUA+"BlockSmith77");
				sender.sendMessage(ChatColor.GOLD + "E-mail: "+ChatColor.AQUA+ "author@plugin-dev.example");
				sender.sendMessage(ChatColor.GOLD + "Создано для: "+ChatColor.AQUA+"partner-portal.example");
				sender.sendMessage(ChatColor.GOLD + "/mcbuildd "+ ChatColor.YELLOW +"[schem ID]"+ChatColor.AQUA+" - Загружает/Строит схему соответствующим ID из http://schem-depot.example/");
				return true;
			}
			else return false;
			
		}
		
}
