// Stand-in for DiscordSRV's relocated JDA: sending one message.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;
import github.scarsz.discordsrv.dependencies.jda.api.utils.AllowedMentions;

import java.util.Collection;

public interface MessageAction extends RestAction<Message>, AllowedMentions<MessageAction> {
    @Override
    MessageAction allowedMentions(Collection<Message.MentionType> allowed);

    MessageAction nonce(String nonce);
}
