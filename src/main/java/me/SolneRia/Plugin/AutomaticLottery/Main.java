/*
 * Runs a timed number-guessing lottery and pays the winner through the Vault economy. On enable it
 * checks for an economy provider, makes sure config.yml exists, registers the /lottery executor
 * and starts a once-a-minute check of the Timetable against the clock. A start, either from the
 * timetable or from forcestart, picks a secret number, broadcasts the Start lines and chains
 * 10-second reminders through startSpam until Calls runs out or a player guesses right. The shared
 * fields tie these together: open gates both new starts and guesses, and taskId holds the pending
 * reminder so endLottery can cancel it.
 */
package me.SolneRia.Plugin.AutomaticLottery;

import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and the executor for /lottery, so all round state lives in these
 * instance fields.
 */
public class Main extends JavaPlugin{
	
	Logger log = Logger.getLogger("Minecraft");
	public Economy eco = null;
	public FileConfiguration config;


	
	/**
	 * Highest number a player may guess, read from MaxNumber at each start; the draw and the guess
	 * check both allow 0 to max inclusive.
	 */
	public int max = 0;
	/**
	 * Prize read from Money at each start; the delayed payout in endLottery reads this field when
	 * it runs, not when the guess was made.
	 */
	public Double money = 0.0;
	public int winningNumber = 0;
	/**
	 * True from a start until the round times out in startSpam or is won; the timetable,
	 * forcestart and guessing all check it.
	 */
	public boolean open = false;
	/**
	 * Start broadcasts left in the round, counting the first one from startLottery; Calls of 3
	 * gives broadcasts at 0, 10 and 20 s and the End message at 30 s.
	 */
	public int calls = 0;
	/**
	 * Id of the pending reminder; startSpam overwrites it on each reschedule, so endLottery
	 * cancels whichever reminder is due next.
	 */
	private int taskId;

	 public void onEnable(){
		 
		 log.info("[Lottery] Starting the plugin.");
		 
        // Without Vault and its economy no payout is possible, so the plugin disables itself before
        // registering the command or the schedule.
        if (this.getServer().getPluginManager().getPlugin("Vault") == null || !setupEconomy()) {
            this.log.warning("[Lottery] Vault <Economy> not found!");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }

	    	try {
	    	    // config.yml is created from the bundled template only when it is missing, so an
	    	    // existing file is never overwritten.
	    	    File file = new File(getDataFolder(), "config.yml"); 	 
	    	    if (!file.exists()) {		    	     
	    	        saveResource("config_template.yml", false);			    	      
    	        File file2 = new File(getDataFolder(), "config_template.yml");
    	        file2.renameTo(new File(getDataFolder(), "config.yml"));  	      
	    	    }
	    	    
	    	    reloadConfig();
	
	    	    
	    	} catch (Exception e) {
	    		log.info("Error: " + e);
	    	}	 	    
 
	    	getCommand("lottery").setExecutor(this);
	    	getSchedules();
		 
		 
	 }
	 
	 /**
	  * Succeeds only when some plugin has registered an Economy service with Bukkit's services
	  * manager.
	  */
	 private boolean setupEconomy() {
		 
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
		 
		if (economyProvider != null) {
		  eco = economyProvider.getProvider();
		}
		        
		return (eco != null);
		        
	 }
	 
	 /**
	  * Only ASCII digits pass, so signs, spaces and decimals are rejected before parsing.
	  */
	 public static boolean isNumber(String n){
		 
		    for (char letra: n.toCharArray()){
		        if (!(letra >= '0' && letra <= '9')){
		            return false;
		        }
		    }
		    return true;

	 }
	 
	 /**
	  * Called when a guess matches. The pending reminder is cancelled at once so no End message
	  * follows, and Message6 goes out immediately. The winner announcement, the deposit and
	  * Message7 wait 200 ticks, which is 10 s at 20 ticks per second.
	  */
	 public void endLottery(final Player p){
		 
			Bukkit.getScheduler().cancelTask(taskId);
			// Captured now so the delayed task can compare it with taskId after the payout.
			final int id = taskId;
			
	        for (Player members : Bukkit.getOnlinePlayers()) {
	            members.sendMessage(this.getConfig().getString("Message6").replaceAll("&", "§"));
	        }
		 
	        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){

				@Override
				public void run() {
	           	   
	                for (String n : Main.this.getConfig().getStringList("EndForPlayer")) {
	                    n = n.replaceAll("&", "§");
	                    n = n.replace("{player}", p.getName());
	                    for (Player members : Bukkit.getOnlinePlayers()) {
	                        members.sendMessage(n);
	                    }
	                }
	                
	                // Deposits by player name through Vault, using the money field as it stands
	                // when this task runs.
	                Main.this.eco.depositPlayer(p.getName(), Main.this.money);
	                p.sendMessage(Main.this.getConfig().getString("Message7").replaceAll("&", "§").replace("{money}", String.valueOf(Main.this.money)));
	                
	                // A lottery started in the 10 s gap has another taskId and stays open.
	                if (Main.this.taskId == id) Main.this.open = false;
				}
	        	
	        }, 200);
		 
	 }
	 
	 /**
	  * Order matters here: open is set first, the reminder is scheduled before the first
	  * broadcast, and calls is decremented last so that the first broadcast counts toward Calls.
	  */
	 public void startLottery(){
		 
         this.open = true;
         this.max = this.getConfig().getInt("MaxNumber");
         this.money = this.getConfig().getDouble("Money");
         this.calls = this.getConfig().getInt("Calls");
         
         startSpam();
         
         Random gerador = new Random();
         
         // nextInt gives 0 to max, so MaxNumber must not be negative or this throws.
         this.winningNumber = gerador.nextInt(this.max + 1);         
         
         for (String n : this.getConfig().getStringList("Start")) {
             n = n.replaceAll("&", "§");
             n = n.replace("{max}", String.valueOf(this.max));
             for (Player members : Bukkit.getOnlinePlayers()) {
                 members.sendMessage(n);
             }
         }
         
         --this.calls;
         
	 }
	
	 /**
	  * Schedules one reminder 200 ticks ahead. Each run either rebroadcasts Start and schedules
	  * the next reminder, or, once calls has reached 0, sends End and closes the round.
	  */
	 public void startSpam(){
	        taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this,new Runnable() {

				@Override
				public void run() {
					
		            if (Main.this.calls != 0) {
		                for (String n : Main.this.getConfig().getStringList("Start")) {
		                    n = n.replaceAll("&", "§");
		                    n = n.replace("{max}", String.valueOf(Main.this.max));
		                    for (Player members : Bukkit.getOnlinePlayers()) {
		                        members.sendMessage(n);
		                    }
		                }
		                
		                --Main.this.calls;
		                // Rescheduling replaces taskId, keeping it pointed at the next reminder.
		                Main.this.startSpam();
		            } else {
		                for (String n : Main.this.getConfig().getStringList("End")) {
		                    n = n.replaceAll("&", "§");
		                    for (Player members : Bukkit.getOnlinePlayers()) {
		                        members.sendMessage(n);
		                    }
		                }
		                
		                Main.this.open = false;
		                Bukkit.getScheduler().cancelTask(taskId);
		            }
		            
				}
	        	
	        }, 200);
	 }
	 
	 
	 public static String getTimer(Integer i) {
	        return Main.timer(i);
	 }
	 
	 /**
	  * Returns the current hour (n is 1) or minute (n is 2) as two digits, so 9 becomes "09"; any
	  * other n gives "erro". Timetable entries must therefore be written as "09:05", not "9:05".
	  */
	 public static String timer(Integer n) {
	        if (n == 1) {
	            StringBuilder hm = new StringBuilder();
	            Integer h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	            if (h.toString().length() == 1) {
	                hm.append("0");
	                hm.append(h);
	                return hm.toString();
	            }
	            hm.append(h);
	            return hm.toString();
	        }
	        if (n == 2) {
	            StringBuilder hm = new StringBuilder();
	            Integer m = Calendar.getInstance().get(Calendar.MINUTE);
	            if (m.toString().length() == 1) {
	                hm.append("0");
	                hm.append(m);
	                return hm.toString();
	            }
	            hm.append(m);
	            return hm.toString();
	        }
	        return "erro";
	 }
	 
	 /**
	  * Runs every 1200 ticks (about a minute), first after 20 ticks. Each Timetable entry is split
	  * on ":" and starts a lottery when its hour and minute equal the clock and no round is open.
	  */
	 public void getSchedules() {
	        Bukkit.getServer().getScheduler().runTaskTimer(this, new Runnable(){

				@Override
				public final void run() {
	                for (String timeEntry : Main.this.getConfig().getStringList("Timetable")) {
	                    String[] parts = timeEntry.split(":");
	                    // Because startLottery sets open first, a second matching entry in the
	                    // same pass is skipped.
	                    if (!Main.getTimer(1).equals(parts[0]) || !Main.getTimer(2).equals(parts[1]) || Main.this.open) continue;
	                    Main.this.startLottery();
	                    Main.this.log.info("[Lottery] Lottery started.");
	                }
				}
	        	
	        }, 20, 1200);
	 }
	 
	/**
	 * Only players get a reply. From the console a warning is logged and false is returned, as it
	 * also is for any other command name.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if (sender instanceof Player){
			
		   if (cmd.getName().equalsIgnoreCase("lottery")){
			   
		       if(args.length == 1){
		    	   
		    	  // forcestart needs op or Lottery.admin and is refused while a round is open.
		    	  if(args[0].equalsIgnoreCase("forcestart")){
		    		  
		    		  if(sender.isOp() || sender.hasPermission("Lottery.admin")){
		    			  
		    			  if(!open){
		    		         this.startLottery();
		    		         return true;
		    			  }else{
		    				  sender.sendMessage("[Lottery] There is already an open lottery!");
		    				  return true;
		    			  }
		    		         
		    		  }else{
		    			  sender.sendMessage(this.getConfig().getString("Message1").replaceAll("&", "§"));
		    			  return true;
		    		  }
		    			  
		    	  }else{  
		    		  
			  	    // Any other single argument counts as a guess and is accepted only while a
			  	    // round is open. Non-digits get Message2, numbers above max get Message5, and
			  	    // wrong numbers get Message3.
			  	    if (open == true) {
			  	    	
				        if(isNumber(args[0])){
				        	
				            // A Double, so a guess too long for an int gets Message5 and does not throw.
				            Double lot = Double.valueOf(args[0]);
				            if (lot <= max) {
				                // The Double is compared numerically with the int winningNumber,
				                // so "007" matches 7.
				                if (lot == this.winningNumber) {
				                  endLottery(((Player) sender).getPlayer());
				                  // open is cleared straight away, so further guesses get Message4
				                  // and a new start is possible during endLottery's 10 s delay.
				                  open = false;
				                  return true;
				                }
				                sender.sendMessage(this.getConfig().getString("Message3").replaceAll("&", "§"));
				                return true;
				            }
				            
				            sender.sendMessage(this.getConfig().getString("Message5").replaceAll("&", "§").replace("{max}", String.valueOf(max)));
				            return true;
				        }
				        
				        sender.sendMessage(this.getConfig().getString("Message2").replaceAll("&", "§"));
				        return true;
				        
				    }

				    sender.sendMessage(this.getConfig().getString("Message4").replaceAll("&", "§"));
				    return true;
				    
		      	
		    	  }
		      }else{
					
				  // With no arguments or more than one, admins see the usage list and everyone
				  // else gets Message1.
				  if(sender.isOp() || sender.hasPermission("Lottery.admin")) {
					  
					  sender.sendMessage("§8Commands:");
		              sender.sendMessage("§4* §7/lottery <number> | Member");
		              sender.sendMessage("§4* §c/lottery forcestart | Admin");
		              return true;
		              
				  }else{
					  
	    			  sender.sendMessage(this.getConfig().getString("Message1").replaceAll("&", "§"));
	    			  return true;
	    			  
				  }
				  
		      }
			  
		    }
			
		}else{
			
            this.log.warning("[Lottery] Not and can use this command in console!");
            
		}
		
		return false;
		
	}
	
}
