/*
 * Builds the member profile, post-visibility, linked-device and profile-picture screens from
 * Main's widget helpers and the FeedPreferences store taken from main.mail.rules. A member screen
 * opens the visibility dialog, whose save runs inside screens.attempt and, once the member counts
 * as blocked, closes any open Links session with that peer. The device list opens a per-device
 * dialog that creates or enters a linking code, or unlinks, and then rebuilds the list. A picked
 * picture Uri is prepared on screens.reader, and the result is stored only if screens.generation
 * has not changed meanwhile.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

final class VisibilityScreens {
final Main main;
final SocialScreens screens;
final FeedPreferences rules;
/**
 * Keeps m.mail.rules from construction time, so every screen here reads and writes that one
 * FeedPreferences instance.
 */
VisibilityScreens(Main m, SocialScreens s){this.main=m;screens=s;rules=m.mail.rules;}
/**
 * Mode "block" shows Blocked and "unfollow" shows Not following; any other mode shows Following.
 * The label and help text come from the same FeedPreferences.index of the mode.
 */
void member(String id,String name){main.section("Member profile");LinearLayout row=main.row();main.add(main.content,row,8);Avatars.add(main,row,id,name);row.addView(main.label(name,22,main.ink));String mode=rules.mode(id);main.text((mode.equals("block")?"Blocked":mode.equals("unfollow")?"Not following":"Following")+" · "+FeedPreferences.LABELS[FeedPreferences.index(mode)],15);main.text(FeedPreferences.HELP[FeedPreferences.index(mode)],15);
// The bio comes from the member's contact_cards row and is shown only when it is non-empty.
String bio=Names.value(main.mail.getReadableDatabase(),"SELECT bio FROM contact_cards WHERE peer=?",id);if(!bio.isEmpty())main.text(bio,16);
// On return the screen is redrawn under the current contacts name, falling back to the name passed
// in, so a new nickname shows at once.
main.button("Personal nickname",()->AccountScreen.nickname(main,id,()->member(id,main.mail.contacts().getOrDefault(id,name))));
main.button("Check registered username",()->AccountScreen.check(main,id,()->member(id,main.mail.contacts().getOrDefault(id,name))));
// Blocked members get no Message button.
main.button("Post visibility",()->choose(id,name,()->member(id,name)));if(!rules.blocked(id))main.button("Message",()->screens.chat(id,name));}
/**
 * The current mode is preselected. A pick dismisses the list, and the save sets the mode, closes
 * matching sessions with "Disconnected" if the member is now blocked, then runs back.
 */
void choose(String id,String name,Runnable back){int selected=FeedPreferences.index(rules.mode(id));new AlertDialog.Builder(main).setTitle("Posts from "+name).setSingleChoiceItems(FeedPreferences.LABELS,selected,(x,i)->{x.dismiss();Runnable save=()->screens.attempt(()->{rules.set(id,name,FeedPreferences.MODES[i]);if(rules.blocked(id))for(Links l:main.hub.sessions)if(id.equals(l.peerId))l.close("Disconnected");back.run();});
// Choice 4 saves only after the confirmation dialog; every other choice saves immediately.
if(i==4)new AlertDialog.Builder(main).setTitle("Block "+name+"?").setMessage("Their posts will be hidden. Direct and forwarded messages will stop, and queued outgoing items for this member will be canceled.").setNegativeButton("Cancel",null).setPositiveButton("Block",(y,z)->save.run()).show();else save.run();}).setNegativeButton("Cancel",null).show();}
/**
 * The local list shadows the field, hence this.rules. Rule buttons return to the Feed Preferences
 * category after a change.
 */
void settings(){List<FeedPreferences.Rule> rules=this.rules.rules();if(rules.isEmpty())main.text("Posts from everyone you follow are shown normally.",16);for(FeedPreferences.Rule item:rules)
main.button(item.name+" · "+FeedPreferences.LABELS[FeedPreferences.index(item.mode)],()->choose(item.peer,item.name,()->main.category("Feed Preferences")));
main.button("My linked devices",this::devices);}
/**
 * With no contacts a Connections shortcut is offered instead. Blocked peers are left out, and a
 * non-empty link state is appended to the name.
 */
void devices(){main.section("My linked devices");main.text("Connect your two District Signal devices in Connections. Create a code for one here and enter it on the other. Your choices sync privately whenever the two devices connect.",16);Map<String,String> peers=main.mail.contacts();if(peers.isEmpty())main.button("Connections",main::diagnostics);for(Map.Entry<String,String> entry:peers.entrySet()){String id=entry.getKey();String name=entry.getValue();String state=rules.deviceState(id);if(rules.blocked(id))continue;main.button(name+(state.isEmpty()?"":" · "+state),()->device(id,name));}main.button("Personal nicknames",main.nicknameFile::screen);main.button("Refresh",this::devices);}
/**
 * The id must have at least 16 characters, or substring throws before the dialog shows.
 */
void device(String id,String name){String state=rules.deviceState(id);AlertDialog.Builder dialog=new AlertDialog.Builder(main).setTitle(name).setMessage("Link only a device you control. Device ID · "+id.substring(0,16));
// Code options appear only while the device is not Linked. The list is rebuilt before the alert,
// and the code is split into hyphenated groups of four with no trailing hyphen, e.g. "ABCDEFGH"
// becomes "ABCD-EFGH".
if(!state.equals("Linked")){dialog.setPositiveButton("Create code",(x,y)->screens.attempt(()->{String code=rules.newCode();rules.link(id,code);devices();main.alert("Enter this code on your other device within 10 minutes.\n\n"+code.replaceAll("(.{4})(?!$)","$1-"));}));
dialog.setNeutralButton("Enter code",(x,y)->{EditText code=new EditText(main);code.setSingleLine(true);code.setHint("Device linking code");code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);new AlertDialog.Builder(main).setTitle("Code from your other device").setView(code).setNegativeButton("Cancel",null).setPositiveButton("Link",(z,w)->screens.attempt(()->{rules.link(id,code.getText().toString());devices();})).show();});}
// Any non-empty state offers Unlink instead of Cancel.
if(state.isEmpty())dialog.setNegativeButton("Cancel",null);else dialog.setNegativeButton("Unlink",(x,y)->{rules.unlink(id);devices();});
dialog.show();}
void editAvatar(){AlertDialog.Builder builder=new AlertDialog.Builder(main).setTitle("Profile picture").setMessage("Show a small picture beside your posts on connected members’ devices.").setPositiveButton("Choose picture",(x,y)->main.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),86)).setNegativeButton("Cancel",null);
// Remove appears only while an avatar is stored in settings.
if(main.settings.contains("avatar"))builder.setNeutralButton("Remove",(x,y)->{main.settings.edit().remove("avatar").apply();main.say("Profile picture removed.");});builder.show();}
/**
 * The generation is captured before the background work; a result or error arriving after it
 * changes is dropped silently.
 */
void avatar(Uri uri){int generation=screens.generation;screens.reader.execute(()->{try{String data=Avatars.prepare(main,uri);main.runOnUiThread(()->{if(screens.generation==generation){main.settings.edit().putString("avatar",data).apply();main.say("Profile picture saved.");}});}catch(Exception error){main.runOnUiThread(()->{if(screens.generation==generation)main.say(main.problem(error));});}});}
}
