CREATE TABLE t_user (
    user_id SERIAL PRIMARY KEY,
    username TEXT
);

CREATE TABLE t_dashboard (
    dashboard_id SERIAL PRIMARY KEY,
    title TEXT,
    description TEXT
);

CREATE TABLE t_card (
    card_id SERIAL PRIMARY KEY,
    dashboard_id INT REFERENCES t_dashboard,
    user_id INT REFERENCES t_user,
    name TEXT,
    description TEXT,
    position INT
);
