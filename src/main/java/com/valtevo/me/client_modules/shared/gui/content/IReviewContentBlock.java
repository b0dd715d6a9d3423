package com.valtevo.me.client_modules.shared.gui.content;

public interface IReviewContentBlock extends IContentBlock {
}
